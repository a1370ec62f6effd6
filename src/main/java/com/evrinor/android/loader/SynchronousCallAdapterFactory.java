package com.evrinor.android.loader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets a service method declare its body type as return type: the call then runs on the
 * caller's thread and the body is returned (an unsuccessful reply throws HttpException, an I/O
 * failure a RuntimeException around it). Methods returning Call are left to Retrofit's default
 * adapter, so callers execute() them themselves.
 */
public class SynchronousCallAdapterFactory extends CallAdapter.Factory {

    public static CallAdapter.Factory create() {
        return new SynchronousCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(final Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) == Call.class) {
            return null;
        }
        return new CallAdapter<Object, Object>() {
            @Override
            public Type responseType() {
                return returnType;
            }

            @Override
            public Object adapt(Call<Object> call) {
                Response<Object> response;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                if (!response.isSuccessful()) {
                    throw new HttpException(response);
                }
                return response.body();
            }
        };
    }
}
