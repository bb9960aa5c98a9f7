/*
 * Runs one ServiceLayer request on a background thread and reports the outcome to an
 * IServiceLayerAsync listener on the UI thread. The constructor fixes url, method, parameters,
 * listener and request code and turns the progress dialog on with a default message; the setters
 * can change the dialog options until execute is called, because onPreExecute reads them then.
 * doInBackground checks connectivity first and only then makes the request. onPostExecute
 * dismisses the dialog and maps the outcome to one of the RESULT_ codes, using the hasInternet
 * flag shared between the two steps.
 */
package org.norraren.android.snapshop.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ServiceLayerAsync extends AsyncTask<String, Void, String> {

	/**
	 * Constant Variable will have to indicate the Service Layer Result has been
	 * done Successfully.
	 * 
	 */
	public static final int RESULT_OK = 1;

	/**
	 * Constant Variable will have to indicate the Service Layer Result has
	 * FAILED for Unknown Reason.
	 * 
	 */
	public static final int RESULT_FAILS = 2;

	/**
	 * Constant Variable will have to indicate the Service Layer Result has
	 * Returned NULL when Fetching the Data from the Server.
	 * 
	 */
	public static final int RESULT_RETURNS_NULL = 3;

	/**
	 * Variable Constant will have to indicate the Device has No Internet to
	 * make the Service Request.
	 * 
	 */
	public static final int RESULT_NO_INTERNET = 4;

	private static final String TAG = ServiceLayerAsync.class.getSimpleName();

	private Context mContext;

	/**
	 * Handed back unchanged in onPostCalled so one listener can tell several requests apart.
	 */
	private int REQUEST_CODE;

	private String url, progressMessage;

	private List<BasicNameValuePair> mParamList;

	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
	 * the callback sees the value.
	 */
	private boolean hasInternet;

	private boolean isProgressShown, isCancellable, isCancellableOutsideTouch;

	/**
	 * When null the outcome is only logged and no callback is made.
	 */
	private IServiceLayerAsync mServiceLayerAsync = null;

	private int methodType;

	/**
	 * Stays null when progress is off, which onPostExecute checks before dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Defaults to false, so the back key does not close the dialog unless this is set.
	 */
	public boolean isCancellable() {
		return isCancellable;
	}

	/**
	 * Set the flag for cancelling the Progress Dialog when User Presses the
	 * Back Button Key.
	 * 
	 * @param isCancellable
	 */
	public void setCancellable(boolean isCancellable) {
		this.isCancellable = isCancellable;
	}

	/**
	 * Whether the Progress Dialog is to be cancelled when User Presses
	 * Outside.
	 * 
	 * @return
	 */
	public boolean isCancellableOutsideTouch() {
		return isCancellableOutsideTouch;
	}

	/**
	 * Set the flag for cancelling the Progress Dialog when User Presses
	 * Outside.
	 * 
	 * @param isCancellableOutsideTouch
	 */
	public void setCancellableOutsideTouch(boolean isCancellableOutsideTouch) {
		this.isCancellableOutsideTouch = isCancellableOutsideTouch;
	}

	public String getProgressMessage() {
		return progressMessage;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	public boolean isProgressShown() {
		return isProgressShown;
	}

	public void setProgressShown(boolean isProgressShown) {
		this.isProgressShown = isProgressShown;
	}

	/**
	 * Set whether the Progress Dialog is to be shown. By Default it is set to
	 * be True when the object for the {@code ServiceLayerAsync} WebService is
	 * Initialized.
	 */
	public void showProgress(boolean showProgress) {
		// Writes the same flag as setProgressShown.
		isProgressShown = showProgress;
	}

	/**
	 * A custom interface created to indicate the Callback for the Async Task
	 * completion.<br>
	 * When the Service completes onPostCalled(result,REQUEST_CODE,result_code)
	 * method is invoked on the listener.
	 * 
	 * 
	 */
	public interface IServiceLayerAsync {

		/**
		 * Method to be Invoked when the Service Execution Complete.
		 * 
		 * @param result
		 *            : Returns the Data that was fetched, If result = null,
		 *            then no valid Data was received.
		 * 
		 */
		public void onPostCalled(String result, int REQUEST_CODE, int result_code);
	}

	/**
	 * Constructor to create the parameters for the Service Execution that will
	 * call the onPostCalled() method:
	 * 
	 * @param context
	 *            : Context object of the Application, that will be used to
	 *            Access the ConnectionDetector.
	 * @param request_code
	 *            : Request Code for the Service Layer to Indicate the Id of the
	 *            Method.
	 * @param onlistner
	 *            : Listener to Fetch the callback of the Service Layer.
	 * @param url
	 *            : URL to be called to Execute the Service Layer.
	 * @param methodType
	 *            :Whether the Service is of Type GET or POST.<br/>
	 * @param mParamList
	 *            : Parameters ({@link BasicNameValuePair}) to Access the
	 *            Service Layer.
	 */
	public ServiceLayerAsync(Context context, int request_code,
			IServiceLayerAsync onlistner, String url, int methodType,
			List<BasicNameValuePair> mParamList) {
		this.mContext = context;
		this.url = url;
		this.methodType = methodType;
		// Progress is on by default, so a dialog shows unless turned off before execute.
		isProgressShown = true;
		this.mParamList = mParamList;
		this.mServiceLayerAsync = onlistner;
		REQUEST_CODE = request_code;
		progressMessage = "Loading...";
		traceD("requst code is " + request_code + " requested url is "
				+ this.url);
	}

	@Override
	protected void onPreExecute() {
		if (isProgressShown) {
			// mContext serves both the dialog and the connectivity check, so it must be able to
			// show a window, such as an Activity.
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(isCancellable);
			progressDialog.setCanceledOnTouchOutside(isCancellableOutsideTouch);
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		ConnectionDetector connectionDetector = new ConnectionDetector(mContext);
		// With no connection no request is made and result stays null.
		hasInternet = connectionDetector.isConnectedToInternet();
		traceD("do in background " + " has internet" + hasInternet);
		if (hasInternet) {
			ServiceLayer serviceLayer = new ServiceLayer();
			result = serviceLayer.makeRequest(methodType, url, mParamList);
		}
		return result;
	}

	private void traceD(String msg) {
		Log.d(TAG, msg);

	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is dismissed before the listener runs, so the listener can show its own UI.
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (mServiceLayerAsync != null) {

			// No internet is checked first, though result is null then too; with internet, a
			// non-null body gives RESULT_OK and null gives RESULT_RETURNS_NULL, which covers
			// caught exceptions and an unknown method type.
			if (!hasInternet)
				mServiceLayerAsync.onPostCalled(result, REQUEST_CODE,
						RESULT_NO_INTERNET);
			else if (result != null) {
				traceD(" result data is " + result);
				mServiceLayerAsync.onPostCalled(result, REQUEST_CODE,
						RESULT_OK);
			} else {
				mServiceLayerAsync.onPostCalled(result, REQUEST_CODE,
						RESULT_RETURNS_NULL);
			}
		} else {
			traceD("null pointer in async");
		}

	}// onPostExecute() ends.

}
