/*
 * Sends HTTP requests through one lazily created Volley queue shared by every caller, and
 * downloads files with OkHttp. Each call starts a new thread that only builds the request and
 * enqueues it. Volley does the network work and reports back through the caller's ApiGetResponse
 * or ApiResponse. GET responses reach the callback as raw text, while POST responses arrive as
 * JSON objects and are turned into dcApi by json2ApiResponse. Any network error is reduced to the
 * connection_failed string, which is null when no context was given.
 */
package com.calritix.share_buddy.helper

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.calritix.share_buddy.R
import com.calritix.share_buddy.utility.dcApi
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File

class Api
{
    companion object
    {
        // Initial Parameter
        private val join = "/"
        // Created on the first call with that call's context, then shared by every later request
        // from any screen. Each call's thread checks and creates it while holding the lock on Api.
        internal var requestQueues: RequestQueue? = null
        internal var TAG = "Api Request"

        // Unparsable input returns an empty dcApi instead of throwing. Gson returns null for empty
        // input, and the null check on assigning it then throws, so that also yields dcApi().
        fun json2ApiResponse(CallData: String): dcApi
        {
            var ApiData: dcApi

            try
            {
                ApiData = Gson().fromJson(CallData, dcApi::class.java)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                ApiData = dcApi()
            }

            return ApiData
        }

        ////////// GET Call //////////

        interface ApiGetResponse
        {
            fun onSuccess(data: String)
            fun onFail(error: String?)
        }

        // The url is used exactly as given, unlike the POST calls, which build it from
        // Constant.API_BASE. The method returns at once, and the result arrives later through
        // callback.
        fun apiGetCall(context: Context?, url: String, callback: ApiGetResponse)
        {
            val finalUrl = url
            Thread(Runnable {
                //Log
                Log.w(TAG, finalUrl)

                //Instantiate the RequestQueue
                synchronized(Api) { if (requestQueues == null) requestQueues = Volley.newRequestQueue(context) }

                // Volley hands the listeners their results on the main thread by default, not on
                // the thread created here.
                val stringRequest = object : StringRequest(
                    Request.Method.GET, finalUrl,
                    Response.Listener<String> { response ->
                        Log.w(TAG, response.toString())
                        callback.onSuccess(response)
                    },
                    Response.ErrorListener {
                        error ->
                        Log.w(TAG, error.toString())
                        callback.onFail(context?.getString(R.string.connection_failed))
                    })
                {
                    override fun getHeaders(): MutableMap<String, String>
                    {
                        val params = HashMap<String, String>()
                        params["Content-Type"] = "application/json; charset=utf-8"
                        return params
                    }
                }

                //Clear Cache
                requestQueues?.cache?.clear()

                // Add the request to the RequestQueue.
                requestQueues?.add(stringRequest)

            }).start()
        }

        ////////// POST Call //////////

        interface ApiResponse
        {
            fun onSuccess(data: dcApi)
            fun onFail(error: String?)
        }

        // Posts request_data as a JSON body to Constant.API_BASE plus controller, plus "/" and
        // function when function is not null. For example, controller "user" with function "login"
        // gives API_BASE + "user/login", and with a null function gives API_BASE + "user". It
        // keeps Volley's default retry policy, which is the only difference from apiPostCall.
        fun apiPostFetch(context: Context?, controller: String, function: String?, request_data: HashMap<*, *>, callback: ApiResponse)
        {
            Thread(Runnable {
                val URL = Constant.API_BASE + controller + if(function != null) "/$function" else ""
                // JSONObject(Map) turns each key into a string, so keys of any type end up as text
                // names.
                val requestData = JSONObject(request_data)

                //Log
                Log.w(TAG, URL)
                Log.w(TAG, requestData.toString())

                //Instantiate the RequestQueue
                synchronized(Api) { if (requestQueues == null) requestQueues = Volley.newRequestQueue(context) }

                // Request a JSON object response from the provided URL.
                val stringRequest = object : JsonObjectRequest(Request.Method.POST, URL, requestData,
                        Response.Listener<JSONObject> { response ->
                            Log.w(TAG, response.toString())
                            // A response that Gson cannot map still reaches onSuccess, as an empty
                            // dcApi rather than through onFail.
                            callback.onSuccess(json2ApiResponse(response.toString()))
                        },
                        Response.ErrorListener { error -> Log.w(TAG, error.toString())
                            callback.onFail(context?.getString(R.string.connection_failed))
                        })
                {
                    override fun getHeaders(): MutableMap<String, String>
                    {
                        val params = HashMap<String, String>()
                        params["Content-Type"] = "application/json; charset=utf-8"
                        return params
                    }
                }



                //Clear Cache
                requestQueues?.cache?.clear()

                // Add the request to the RequestQueue.
                requestQueues?.add(stringRequest)


            }).start()
        }


        // Uses the same URL, body and callbacks as apiPostFetch; only the retry policy set below
        // differs.
        fun apiPostCall(context: Context?, controller: String, function: String?, request_data: HashMap<*, *>, callback: ApiResponse)
        {
            Thread(Runnable {
                val URL = Constant.API_BASE + controller + if(function != null) "/$function" else ""
                val requestData = JSONObject(request_data)

                //Instantiate the RequestQueue
                synchronized(Api) { if (requestQueues == null) requestQueues = Volley.newRequestQueue(context) }

                //Log
                Log.w(TAG, URL)
                Log.w(TAG, requestData.toString())

                // Request a JSON object response from the provided URL.
                val stringRequest = object : JsonObjectRequest(Request.Method.POST, URL, requestData,
                        Response.Listener<JSONObject> { response ->
                            Log.w(TAG, response.toString())
                            callback.onSuccess(json2ApiResponse(response.toString()))
                        },
                        Response.ErrorListener { error -> Log.w(TAG, error.toString())
                            callback.onFail(context?.getString(R.string.connection_failed))
                        })
                {
                    override fun getHeaders(): MutableMap<String, String>
                    {
                        val params = HashMap<String, String>()
                        params["Content-Type"] = "application/json; charset=utf-8"
                        return params
                    }
                }

                // The arguments are the initial timeout in milliseconds, the maximum number of
                // retries and the backoff multiplier: here 0 ms, one retry and 1.0.
                stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)

                //Clear Cache
                requestQueues?.cache?.clear()

                // Add the request to the RequestQueue.
                requestQueues?.add(stringRequest)


            }).start()
        }

        // Downloads serverPath with a blocking OkHttp call and writes the whole body to localPath,
        // replacing any file already there. The result is false only when the task already ran or
        // a path is null or empty. Past that check it is true even if the server refused or an
        // exception was caught, so true means an attempt was made, not that the file exists.
        class DownloadFile(val localPath: String?, private val serverPath: String?) : AsyncTask<String, Void, Boolean>()
        {
            internal var status = false

            override fun doInBackground(vararg params: String): Boolean?
            {
                // status is set before any work, so a second call on the same instance returns
                // false without downloading.
                if(status) return false

                status = true

                try
                {
                    if(serverPath.isNullOrEmpty() || localPath.isNullOrEmpty()) return false

                    val client = OkHttpClient()
                    val request: okhttp3.Request = okhttp3.Request.Builder().url(serverPath!!).build()
                    val response: okhttp3.Response = client.newCall(request).execute()

                    if(response.isSuccessful)
                    {
                        val fileToSave = File(localPath!!)
                        // bytes() reads the full body into memory before writing, so the file size
                        // is bounded by the available heap.
                        val fileData = response.body()?.bytes()
                        fileToSave.writeBytes(fileData!!)
                    }

                    response.close()
                }
                catch(e: Exception) { Log.w(TAG, e.toString()) } // End Catch

                return true
            }
        }
    }
}
