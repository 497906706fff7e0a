package com.taldalio.api;

import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.FileUploadTask;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFiles extends Activity {

    private final String TAG = "acme.UploadFiles";
    private NuboParams nParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG,"onCreate");

        if (!ClientApp.isInitialized()) {
            ClientApp.init(getApplicationContext());
        }
        nParams = NuboParams.getInstance();
        // A null or empty activation key means nothing is uploaded.
        if (nParams.activationKey == null || nParams.activationKey.isEmpty()) {
            Toast.makeText(this,"Not Validated yet",Toast.LENGTH_LONG).show();
            GeneralUtils.startActivityForClass(this,WelcomeScreen.class);
        } else {
           uploadSharedFiles();
        }
        // Finishes in both branches right after starting the work; the network callback runs later
        // and calls finish again.
        this.finish();

    }

    /**
     * Reads DISPLAY_NAME from the first row the provider returns, or returns null if that column
     * is absent. Any exception is rethrown to copyToCache, whose catch turns it into a null
     * result.
     */
    private static String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Handles SEND, VIEW and SEND_MULTIPLE only when the intent carries a MIME type; any other
     * intent uploads nothing.
     */
    private void uploadSharedFiles() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.e(TAG,"getIntentParams. action: "+action+", type: "+type);


        String filePathLocal = "";
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
             if (streamUri != null && streamUri.toString().startsWith("file://")) {
                 filePathLocal = getSharedFilePath(streamUri);
             } else {
                 if (streamUri != null) {
                     filePathLocal = copyToCache(intent, streamUri);
                 }
             }
        }
        else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Uri sUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // For VIEW, the data URI takes priority over an EXTRA_STREAM extra.
            Uri dUri = intent.getData();
            if (dUri != null) {
                filePathLocal = copyToCache(intent, dUri);
            } else if (sUri != null) {
                filePathLocal = copyToCache(intent, sUri);
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> streamUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamUriList != null) {
                // Each URI starts its own validation call and upload, so three files mean three
                // server round trips.
                for (Uri streamUri : streamUriList) {
                    if (streamUri != null && streamUri.toString().startsWith("file://")) {
                        filePathLocal = getSharedFilePath(streamUri);
                    } else {
                        if (streamUri != null) {
                            filePathLocal = copyToCache(intent, streamUri);
                        }
                    }
                    startUploadingFile(filePathLocal);
                }
            }
            // Returns here so the single-file upload below is not run again.
            return;
        }
        else {
            return;
        }
        // May pass null when path checking or copying failed.
        startUploadingFile(filePathLocal);
    }

    /**
     * The canonical form resolves .. segments and symbolic links before the check. For example,
     * /data/data/pkg/../pkg/files/x resolves into the data directory and is rejected. Appending
     * the separator keeps a sibling such as /data/data/pkg2 from matching /data/data/pkg.
     */
    private String getSharedFilePath(Uri fileUri) {
        String path = fileUri.getPath();
        if (path == null) {
            return null;
        }
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            if (canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator)) {
                Log.e(TAG, "getSharedFilePath. file is inside application data: " + path);
                return null;
            }
            return canonicalPath;
        } catch (IOException e) {
            Log.e(TAG, "getSharedFilePath. cannot resolve path: " + path);
            return null;
        }
    }

    /**
     * Copies only content URIs, in 1 KB chunks, into the cache directory under the provider's
     * display name. Returns null for other schemes or on any failure, since every exception is
     * caught here.
     */
    private String copyToCache(Intent intent, Uri streamUri) {
        String fileName = null;
        if ("content".equals(intent.getScheme()) || streamUri.toString().startsWith("content://") ){
            try {
                InputStream inputStream = getContentResolver().openInputStream(streamUri);
                if (inputStream != null) {
                    String contentName = getContentName(getContentResolver(), streamUri);
                    // keep the provider's name from leaving the cache directory
                    if (contentName != null) {
                        // For example, a provider name of ../../x.txt becomes x.txt.
                        contentName = new File(contentName).getName();
                    }
                    fileName = getCacheDir() + "/" + contentName;
                    FileOutputStream outputStream = new FileOutputStream(fileName);
                    byte buffer[] = new byte[1024];
                    int len;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.close();
                    inputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }


    private void startUploadingFile(String filePathLocal) {
        // The Handler binds to the calling thread's looper, which is the main thread when called
        // from onCreate, so the callback's work is posted back there.
        final Handler handler = new Handler();
        Log.e(TAG,"startUploadingFile. filePathLocal: "+filePathLocal);
        String uid;
        // The user ID comes from the SCM provisioning user when the service flag is set, otherwise
        // from the VA ID.
        if (NuboParams.withService) {
            uid = nParams.getScmProvisioningUserId();
        } else {
            uid = nParams.getVaId();
        }
        String deviceId = nParams.getDeviceId();

        String req = MgmtUrls.validateUrl(uid, deviceId, ClientApp.versionName, nParams.hideNuboAppPackageName);

        new MgmtApiCall(false, req, null) {
            @Override
            public void callback(final JSONObject jsonObject) {


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                       // parseLoginToken also accepts a null response and returns null for it.
                       String loginToken = parseLoginToken(jsonObject);
                       if (loginToken != null) {
                            // The token and the local path are passed in that order to
                            // FileUploadTask.
                            new FileUploadTask(UploadFiles.this.getApplicationContext()).execute(loginToken,filePathLocal);
                        } else {
                            Log.e(TAG,"login token param is not valid");
                        }
                        UploadFiles.this.finish();
                    }
                });



            }
        }.start();

    }


    /**
     * Returns the token only when status is 1 and both validators accept it, storing it in
     * loginToken; any other case returns null.
     */
    public static String parseLoginToken(JSONObject obj){
        // For example, {"status":1,"loginToken":"t"} returns t only if checkLoginToken accepts it,
        // and also stores t in the shared NuboParams. A status of 0 logs an error, and a missing
        // key raises a JSONException that is logged; both return null.
        if (obj == null) {
            Log.e("acme.Debugger","UploadFiles:: ERROR - jsonObject is null");
            return null;
        }
        try {
            int statusval = obj.getInt("status");

            if ((ParamValidator.checkStatus(statusval)) && (statusval == 1)) {
                String validToken = obj.getString("loginToken");

                if (ParamValidator.checkLoginToken(validToken)) {
                    NuboParams.getInstance().loginToken = validToken;
                    return validToken;
                }
            }
            else
                Log.e("acme.Debugger","UploadFiles:: ERROR - STATUS IS NOT OK OR NOT VALID");

        } catch (JSONException e) {
            Log.e("acme.Debugger","ERROR - JSONException");
        }
        return null;
    }




}
