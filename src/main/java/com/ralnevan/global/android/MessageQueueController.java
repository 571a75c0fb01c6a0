package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.BaseMessage;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the messages queued after a login. A message queued while no shard is running on the
 * given activity starts a USMessageQueueShard there. The shard shows the messages one at a time and is
 * dropped once the queue is empty.
 */
public final class MessageQueueController {

  private static final MessageQueueController instance = new MessageQueueController();
  private final BlockingQueue<BaseMessage> messageQueue = new LinkedBlockingQueue<BaseMessage>();
  private USMessageQueueShard shard;
  private Activity shardActivity;

  public static MessageQueueController getInstance() {
    return instance;
  }

  public BlockingQueue<BaseMessage> getMessageQueue() {
    return messageQueue;
  }

  /**
   * Without an activity the message only waits in the queue for the next shard.
   */
  public synchronized void enqueue(final Activity activity, BaseMessage message) throws InterruptedException {
    messageQueue.put(message);
    if ((shard != null && shardActivity == activity) || activity == null) {
      return;
    }
    Logger.debug("MessageQueueController", "Starting message queue on " + activity);
    final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
    // a shard left on an earlier activity of the game stops; the new one takes over the queue
    if (shard != null && shardActivity != null) {
      final ActivityLifeCycleEmitter oldEmitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(shardActivity);
      if (oldEmitter != null) {
        oldEmitter.removeListener(shard);
      }
    }
    final USMessageQueueShard started = new USMessageQueueShard(activity,
        new USMessageQueueShard.IUSMessageQueueCallback() {
          public void onMessageQueueEmpty() {
            synchronized (MessageQueueController.this) {
              if (shardActivity == activity) {
                if (shard != null && emitter != null) {
                  emitter.removeListener(shard);
                }
                shard = null;
              }
            }
          }
        });
    shard = started;
    shardActivity = activity;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (emitter != null) {
          emitter.addListener(started);
        }
        started.activate();
      }
    });
  }
}
