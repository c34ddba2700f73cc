/*
 * Builds Retrofit services for the app's web API, all sharing one lazily created OkHttp client
 * whose interceptor adds auth, content-type, cache and user-agent headers to every request.
 * createWebService stores the bearer token in a static field that the interceptor reads at request
 * time, so every service, including ones built earlier, sends the latest token. A new Retrofit
 * instance and Gson converter are built on each call; only the client is reused.
 */
package ir.nordetor.biyab.Service;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.nordetor.biyab.Application.Beeyab;
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {

    private static String token = "";
    private static OkHttpClient client;

    public static <T> T createRetrofitService(final Class<T> clazz, final String endPoint, final Class jsonSchemaClass) {
        final Retrofit retrofit = getClient(endPoint, jsonSchemaClass);
        return retrofit.create(clazz);
    }

    public static Retrofit getClient(String endPoint, Class jsonSchemaClass) {
        // The interceptor captures this string only when the client is first built, so a later
        // change to the IMEI is not reflected even though the string is rebuilt on every call.
        String userAgent = Build.MANUFACTURER+" "+Build.MODEL+ " - Android "+ Build.VERSION.RELEASE+" - IMEI "+ new BiyabSharedPreferencesHelper(Beeyab.context).getImei();
        //modify every request

        if (client == null) {
            // A connect timeout of 0 means no timeout in OkHttp.
            client = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // header replaces any existing User-Agent, whereas addHeader appends,
                            // so an Authorization header set by a service method would be sent
                            // alongside this one.
                            Request newRequest = request.newBuilder()
                                    .addHeader("Authorization", "Bearer " + token)
                                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                    .addHeader("Cache-Control", "no-cache")
                                    .header("User-Agent", userAgent)
                                    .build();

                            long t1 = System.nanoTime();
                            // the bearer token is kept out of the log
                            Log.d("Request", String.format("Sending request %s on %s%n%s",
                                    newRequest.body(),
                                    chain.connection(), newRequest.headers().newBuilder().removeAll("Authorization").build()));
                            return chain.proceed(newRequest);
                        }
                    }).build();
        }

        return new Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(getJsonConverter(jsonSchemaClass))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }

    /**
     * StringAdapter is registered only for the given class; other types use Gson's default
     * mapping.
     */
    private static GsonConverterFactory getJsonConverter(Class jsonSchemaClass) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(jsonSchemaClass, new StringAdapter())
                .create();
        return GsonConverterFactory.create(gson);
    }

    public static WebService createWebService(Class jsonSchemaClass, String token) {
        ServiceFactory.token = token;
        // The base URL can be overridden with the biyab.baseUrl system property.
        return ServiceFactory.createRetrofitService(WebService.class, System.getProperty("biyab.baseUrl", "https://api.sample-service.example/v1/"), jsonSchemaClass);
    }
}
