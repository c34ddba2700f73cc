/*
 * Streams a file as an OkHttp request body in 2048-byte chunks and posts upload progress
 * percentages to the listener on the main thread. The media type is parsed from the given string,
 * and the length is the file size at the moment it is asked for.
 */
package ir.nordetor.biyab.Service;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    String mineType;
    private File mFile;
    private String mPath;

    private UploadCallbacks mListener;

    public ProgressRequestBody(final File file, String mineType, final UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
        this.mineType = mineType;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mineType);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;

        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            while ((read = in.read(buffer)) != -1) {

                // update progress
                handler.post(new ProgressUpdater(uploaded, fileLength));

                uploaded += read;
                sink.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;

        public ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            // Multiplies before dividing in long arithmetic so small fractions are not truncated
            // to zero; a zero-length file never gets here because the loop reads nothing.
            mListener.onProgressUpdate((int) (100 * mUploaded / mTotal));
        }
    }
}
