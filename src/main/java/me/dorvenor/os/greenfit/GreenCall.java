/*
 * Runs one request of a generated method as a single-use retrofit2.Call. The okhttp3.Call is
 * created lazily, under this object's lock, from GreenMethod.toRequest, and the raw answer comes
 * back through GreenMethod.toResponse. Either execute or enqueue may run, and only once. A
 * volatile flag carries a cancel that comes before the raw call exists.
 */
package me.dorvenor.os.greenfit;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The retrofit2.Call of one adapt: the request is built from the arguments when the call first
 * needs it, then runs on Retrofit's call factory.
 */
final class GreenCall implements Call<Object> {

    private final GreenMethod method;
    private final Object[] args;
    /**
     * Created at most once by raw() and read or written only under this object's lock.
     */
    private okhttp3.Call raw;
    private boolean executed;
    private volatile boolean canceled;

    GreenCall(GreenMethod method, Object[] args) {
        this.method = method;
        this.args = args;
    }

    /**
     * If building the request throws, raw stays null, so a later request() or timeout() tries
     * again.
     */
    private synchronized okhttp3.Call raw() throws IOException {
        if (raw == null) {
            raw = method.callFactory.newCall(method.toRequest(args));
        }
        return raw;
    }

    private synchronized void markExecuted() {
        if (executed) {
            throw new IllegalStateException("Already executed.");
        }
        executed = true;
    }

    @Override
    public Response<Object> execute() throws IOException {
        markExecuted();
        okhttp3.Call call = raw();
        // A cancel that came before raw existed had nothing to cancel, so it is applied here.
        if (canceled) {
            call.cancel();
        }
        return method.toResponse(call.execute());
    }

    @Override
    public void enqueue(final Callback<Object> callback) {
        markExecuted();
        okhttp3.Call call;
        try {
            call = raw();
        } catch (Throwable t) {
            callback.onFailure(this, t);
            return;
        }
        if (canceled) {
            call.cancel();
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response rawResponse) {
                Response<Object> response;
                // A converter failure on a received answer is reported through onFailure, not as a
                // response.
                try {
                    response = method.toResponse(rawResponse);
                } catch (Throwable t) {
                    callback.onFailure(GreenCall.this, t);
                    return;
                }
                callback.onResponse(GreenCall.this, response);
            }

            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(GreenCall.this, e);
            }
        });
    }

    @Override
    public synchronized boolean isExecuted() {
        return executed;
    }

    @Override
    public void cancel() {
        canceled = true;
        okhttp3.Call call;
        // Before raw exists, only the flag is set, and execute or enqueue applies it once they
        // create raw.
        synchronized (this) {
            call = raw;
        }
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        if (canceled) {
            return true;
        }
        synchronized (this) {
            return raw != null && raw.isCanceled();
        }
    }

    @Override
    public Call<Object> clone() {
        return new GreenCall(method, args);
    }

    /**
     * As Retrofit does, an IOException of a converter while building the request is rethrown
     * unchecked.
     */
    private okhttp3.Call created() {
        try {
            return raw();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create request.", e);
        }
    }

    @Override
    public Request request() {
        return created().request();
    }

    @Override
    public Timeout timeout() {
        return created().timeout();
    }
}
