/*
 * Downloads a file through Retrofit, saves it in the public Downloads folder, shows its progress
 * in a notification and then opens it in a viewer app. fileDownload enqueues the request with the
 * RootManager key as the Cookie header. A successful response body goes to BackTask, which writes
 * it to disk off the UI thread and publishes percentages to notification id 0. onPostExecute then
 * builds a FileProvider URI and starts an ACTION_VIEW intent for it. Failed requests, error
 * responses and failed copies end in a short Toast.
 */
package dorvelia.io.dorvelia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dorvelia.io.dorvelia.R;
import dorvelia.io.dorvelia.adaptor.RetrofitFactory;
import dorvelia.io.dorvelia.api.IRootApi;
import dorvelia.io.dorvelia.base.RootManager;

public class RootService {

    private RetrofitFactory mRetrofitFactory;

    public RootService(RetrofitFactory mRetrofitFactory) {
        this.mRetrofitFactory = mRetrofitFactory;
    }

    /**
     * Download Root file service
     */
    public void fileDownload(String url, final String filename, final Context mctx, final String mimetype){
        // A new API proxy is created from the factory's Retrofit instance on every download.
        IRootApi mApi = mRetrofitFactory.getRetrofit().create(IRootApi.class);
        RootManager mRoot = RootManager.getInstance();
        // The url fills the @Url slot, so an absolute address replaces the base URL.
        Call<ResponseBody> call = mApi.fileDownload(url,mRoot.getApiKey());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Error status codes get the same failure Toast as network errors in onFailure,
                // and only a successful body reaches the background task.
                if (response.isSuccessful()){
                    new BackTask(response.body(),filename, mctx,mimetype).execute();
                }else {
                    Toast.makeText(mctx, "Failed to download Content! Please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(mctx, "Failed to download Content! Please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The copy runs in doInBackground on a worker thread, while the pre, progress and post
     * callbacks run on the UI thread and share the notification manager and builder.
     */
    private class BackTask extends AsyncTask<Void,Integer,Boolean>{

        private ResponseBody body;
        private String fileName;
        private Context mCtx;
        private String mimetype;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;
        private File downloadFile;

        BackTask(ResponseBody body,String filename,Context mctx,String mimetype){
            this.body = body;
            this.fileName = filename;
            this.mCtx = mctx;
            this.mimetype = mimetype;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The builder must exist before any progress is published, because onProgressUpdate
            // uses it.
            mNotifyManager =
                    (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(mCtx);
            mBuilder.setContentTitle("Download "+fileName)
                    .setContentText("Downloading in progress")
                    .setSmallIcon(R.drawable.ic_launcher_background);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                root.mkdirs();
                final File target = new File(root, fileName).getCanonicalFile();
                // The canonical target must lie under Downloads, so a name such as ../x is
                // rejected. The appended separator keeps a sibling path like Downloads2/x from
                // passing the prefix check.
                if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    body.close();
                    return false;
                }
                downloadFile = target;

                // An existing file with the same name is replaced rather than appended to.
                if (downloadFile.exists()){
                    downloadFile.delete();
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    byte[] buffer = new byte[4096];

                    // contentLength() is -1 when no length is known, and that value makes the
                    // progress below indeterminate.
                    long fileSize = body.contentLength();

                    long fileSizeDownload = 0;

                    inputStream = body.byteStream();

                    outputStream = new FileOutputStream(downloadFile);

                    while (true){
                        int read = inputStream.read(buffer);

                        if (read == -1){
                            break;
                        }
                        outputStream.write(buffer,0,read);

                        fileSizeDownload += read;

                        // Multiplying before dividing keeps integer precision: 2048 of 8192 bytes
                        // gives 204800/8192 = 25. An unknown length (-1) gives -1.
                        int result = fileSize > 0 ? (int)((fileSizeDownload*100)/fileSize) : -1;

                        publishProgress(result);
                    }

                    outputStream.flush();

                    return true;
                }catch (IOException e){
                    // A read or write error returns false, and the finally block still closes both
                    // streams. If closing throws, the outer catch also returns false.
                    return false;
                }finally {
                    if (inputStream != null){
                        inputStream.close();
                    }

                    if (outputStream != null){
                        outputStream.close();
                    }
                }
            }catch (IOException e){
                body.close();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A negative value, which comes from an unknown content length, switches the bar to
            // indeterminate mode.
            mBuilder.setProgress(99,values[0],values[0] < 0);
            // Reusing id 0 makes each update, and later the completion notice, replace the same
            // notification entry.
            mNotifyManager.notify(0,mBuilder.build());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // downloadFile is assigned only after the path check passes, so a rejected name or an
            // earlier IOException leaves it null; a copy that fails partway returns false.
            if (downloadFile == null || !success) {
                Toast.makeText(mCtx, "Failed to download Content! Please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent mIntent = new Intent();
            mIntent.setAction(Intent.ACTION_VIEW);

            // The authority must match a FileProvider declared for the app, and the file must lie
            // in a path that provider exposes.
            Uri mUri = FileProvider.getUriForFile(mCtx,
            "dorvelia.io.dorvelia.provider",downloadFile);
            mIntent.setDataAndType(mUri,mimetype);
            // The read grant lets the receiving app open the content URI.
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // This flag is required when mCtx is not an Activity, because starting an activity
            // from a non-Activity context needs a new task.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentText("Download complete");

            // A zero max and zero progress with indeterminate set to false remove the bar from the
            // finished notification.
            mBuilder.setProgress(0,0,false);
            Notification noti = mBuilder.build();
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifyManager.notify(0,noti);
            try {
                // When no app can handle the mime type, the exception is caught and the user is
                // sent to the Downloads folder instead.
                mCtx.startActivity(mIntent);
            }catch (Exception e){
                Toast.makeText(mCtx, "Unable to open File! Please Go to Download folder to view",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
