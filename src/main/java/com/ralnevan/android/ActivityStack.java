package com.ralnevan.android;

import android.app.Activity;

import java.util.Stack;

/**
 * This class is used to maintain a stack of Activities internally.
 * This class is a singleton so all Activities in this application
 * use this.
 * @deprecated Use {@link com.ralnevan.global.android.Ralnevan} instead.
 *
 */
@Deprecated
public class ActivityStack extends Stack<Activity>{
	private static final long serialVersionUID = 2612941112363283507L;
	private static ActivityStack sInstance;
	
	private ActivityStack() {	
	}
	
	public static ActivityStack getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityStack();
		}
		
		return sInstance;
	}
	
	/**
	 * If the top activity in the stack is the same as the activity put it into this method, then pop it.
	 * Otherwise do nothing.
	 * @param activity the activity to pop
	 */
	public void popIfMe(Activity activity) {
		// Only the top is checked; if the activity sits lower in the stack, nothing is removed.
		if (size() > 0 && peek().equals(activity)) {
			pop();
		}
	}
	
	/**
	 * This is a safe version of the peek() method that can be called on an empty stack.
	 * This method returns NULL if the stack is empty.
	 * @return the top element in the stack  
	 */
	@Override
	public Activity peek() {
		// Returns null instead of throwing EmptyStackException.
		return isEmpty() ? null : super.peek();
	}
	
	/**
	 * Get the root activity.
	 * @return the root activity
	 */
	public Activity getRoot() {
		// Index 0 is the bottom of the Stack, the first activity pushed.
		return empty() ? null : get(0);
	}
}
