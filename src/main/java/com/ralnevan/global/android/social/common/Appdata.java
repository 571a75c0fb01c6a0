package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.AppDataService;
import com.ralnevan.ww.android.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade over the app data service. Each operation has two forms: one taking a raw response
 * handler, and one wrapping that handler into a status/error/result callback. Failures are
 * reported through the callback, never thrown.
 */
@PublicAPI
public class Appdata extends CommonAPIBase
{

  /**
   * The TAG for the Appdata class.
   */
  private static String TAG = "ww.android.social.common.Appdata";

  @PublicAPI
  public interface IGetEntriesCallback
  {
    public void onComplete(SimpleAPIStatus status, Error error, Map<String, String> result);
  }
  
  @PublicAPI
  public interface IUpdateEntriesCallback
  {
    public void onComplete(SimpleAPIStatus status, Error error, List<String> failedkeys);
  }  
  
  @PublicAPI
  public interface IDeleteEntriesCallback
  {
    public void onComplete(SimpleAPIStatus status, Error error, List<String> failedkeys);
  } 

  /**
   * Get entries.
   *
   * @param keys
   *            keys to use to query entries
   * @param responseHandler
   *            the callback which is invoked when the call returns
   */
  public static void getEntries(List<String> keys, final IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler responseHandler)
  {
    // check that there is a valid session
    if(!__private.isLoggedIn())
    {
      responseHandler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
      return;
    }

    // The two checked exceptions become Error values: a bad argument maps to
    // COMMON_APIMETHOD_INVALID_ARGUMENT with the exception kept as cause, and bad credentials map
    // to RALNEVAN_NOT_INITIALIZED.
    try
    {
      // make the network call to get the app data
      AppDataService.getAppData(Ralnevan.__private.getSession().getCurrentUser().getId(), keys, Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), responseHandler);
    }
    catch(InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
      error.setCause(e);
      Logger.error(TAG, error.getDescription(), error);
      responseHandler.onError(error);
      return;
    }
    catch(InvalidCredentialsConfigurationException e)
    {
      // Unlike the invalid-argument branch, the exception is not attached as cause.
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
      Logger.error(TAG, error.getDescription(), error);
      responseHandler.onError(error);
      return;
    }
  }

  /**
   * Get entries
   *
   * @param keys
   *          the keys to query the entries
   * @param onComplete
   *          callback to receive the result
   */
  public static void getEntries(List<String> keys, final IGetEntriesCallback onComplete)
  {
    getEntries(keys, new IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler() {
      @Override
      public void onComplete(HashMap<String,String> appData)
      {
        // On success error is always null. On error the result is always null, so callers branch
        // on status, not on the map.
        onComplete.onComplete(SimpleAPIStatus.success, null, appData);
      }

      @Override
      public void onError(Error error)
      {
        onComplete.onComplete(SimpleAPIStatus.error, error, null);
      }
    });
  }

  /**
   * Updates entries.
   *
   * @param appData
   *            keys and values to save
   * @param responseHandler
   *            callback with invoke when the call returns
   */
  public static void updateEntries(Map<String, String> appData, final IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler responseHandler)
  {
    // check that there is a valid session
    if(!__private.isLoggedIn())
    {
      responseHandler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
      return;
    }

    try
    {
      // make the network call to update the app data
      AppDataService.updateAppData(appData, Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), responseHandler);
    }
    catch(InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
      error.setCause(e);
      Logger.error(TAG, error.getDescription(), error);
      responseHandler.onError(error);
      return;
    }
    catch(InvalidCredentialsConfigurationException e)
    {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
      // Logs a localized string resource as the message rather than the error's own description.
      Logger.error(TAG, Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
      responseHandler.onError(error);
      return;
    }
  }

  /**
   * Updates entries
   *
   * @param appData
   *          the keys and values to set
   * @param onComplete
   *          callback to receive the result
   */
  public static void updateEntries(Map<String, String> appData, final IUpdateEntriesCallback onComplete)
  {
    updateEntries(appData, new IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler() {
      @Override
      public void onComplete(ArrayList<String> failures)
      {
        onComplete.onComplete(SimpleAPIStatus.success, null, failures);
      }

      @Override
      public void onError(Error error)
      {
        onComplete.onComplete(SimpleAPIStatus.error, error, null);
      }
    });
  }

  /**
   * Delete entries.
   *
   * @param keys
   *            keys of the entries to delete
   * @param responseHandler
   *            the callback which is invoked when the call returns
   */
  public static void deleteEntries(List<String> keys, final IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler responseHandler)
  {
    // check that there is a valid session
    if(!__private.isLoggedIn())
    {
      responseHandler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
      return;
    }

    try
    {
      // make the network call to delete the app data
      AppDataService.deleteAppData(keys, Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), responseHandler);
    }
    catch(InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
      error.setCause(e);
      Logger.error(TAG, error.getDescription(), error);
      responseHandler.onError(error);
      return;
    }
    catch(InvalidCredentialsConfigurationException e)
    {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
      Logger.error(TAG, Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("invalid_session")), error);
      responseHandler.onError(error);
      return;
    }
  }

  /**
   * Delete entries
   *
   * @param keys
   *          the keys of the entries to delete
   * @param onComplete
   *          callback to receive the result
   */
  public static void deleteEntries(List<String> keys, final IDeleteEntriesCallback onComplete)
  {
    deleteEntries(keys, new IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler() {
      @Override
      public void onComplete(ArrayList<String> failures)
      {
        onComplete.onComplete(SimpleAPIStatus.success, null, failures);
      }

      @Override
      public void onError(Error error)
      {
        onComplete.onComplete(SimpleAPIStatus.error, error, null);
      }
    });
  }
  
  /**
   * Internal helpers that adapt the public callbacks to list-based shapes.
   */
  @PrivateAPI
  public static class __private extends CommonAPIBase.__private
  {
	  
    @PrivateAPI
    public interface IGetEntriesAsListsCallback
    {
      public void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values);
    }
    
    @PrivateAPI
    public interface IUpdateEntriesAsListsCallback
    {
      public void onComplete(SimpleAPIStatus status, Error error, List<String> failedkeys);
    }
    
    /**
     * this method is the same as updateEntries except it takes two lists and
     * returns a list
     * @param keys
     * @param values
     * @param onComplete
     */
    public static void updateEntriesAsLists (List<String> keys, List<String> values, final IUpdateEntriesAsListsCallback onComplete){
      // Keys and values are paired into one map before the call, so both lists should line up by
      // index.
      updateEntries(MapUtil.fromLists(keys, values), new IUpdateEntriesCallback(){
          public void onComplete(SimpleAPIStatus status, Error error, List<String> failedkeys)
          {
            onComplete.onComplete(status, error,  failedkeys);
          }
      });
    }
    
    /**
     * this method is the same as getEntries but returns two lists (one for keys
     * and one for values)
     * @param keys the list of keys to get
     * @param onComplete the handler to handle the return values - two lists
     */
    public static void getEntriesAsLists(List<String> keys, final IGetEntriesAsListsCallback onComplete)
    {
      getEntries(keys, new Appdata.IGetEntriesCallback()
        {
      public void onComplete(SimpleAPIStatus status, Error error, Map<String, String> result)
      {
        // Only error and success are handled; any other status leaves onComplete uncalled.
        switch(status)
        {
        case error:
          onComplete.onComplete(status, error, null, null);
          break;
        case success:
          // keys.get(i) pairs with values.get(i) because both are filled in the same loop pass.
          // The order follows the map's iteration order, e.g. {a=1, b=2} may come back as [b, a]
          // and [2, 1].
          int size = result.size();
          List<String> keys = new ArrayList<String>(size);
          List<String> values = new ArrayList<String>(size);
          for (Map.Entry<String,String> entry : result.entrySet()) {
            keys.add(entry.getKey());
            values.add(entry.getValue());
          }            
          
          onComplete.onComplete(status, error, keys, values);
          break;
        }
      }
        });
    }
  }
}
