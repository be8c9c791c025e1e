/*
 * Two-case result of a request: callers check isSuccess(), then read getData() on a Success or
 * getError() on an Error. The base methods return null, so getData() on an Error and getError() on
 * a Success both give null. Both cases keep the status.
 */
package com.melrerel.internal.network.response;

import com.melrerel.internal.network.response.common.ResponseData;

/**
 * Outcome of a request: Success carries the parsed data, Error the last exception. Both keep the
 * HTTP status.
 */
public abstract class Response<T> {

    private final int status;

    protected Response(int status) {
        this.status = status;
    }

    public abstract boolean isSuccess();

    public ResponseData<T> getData() {
        return null;
    }

    public Exception getError() {
        return null;
    }

    public int getStatus() {
        return status;
    }

    public static class Success<T> extends Response<T> {
        /**
         * The data can hold a null payload; Melrerel treats such a success as a failure.
         */
        private final ResponseData<T> data;

        public Success(ResponseData<T> data, int status) {
            super(status);
            this.data = data;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public ResponseData<T> getData() {
            return data;
        }
    }

    public static class Error<T> extends Response<T> {
        private final Exception error;

        public Error(Exception error, int status) {
            super(status);
            this.error = error;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public Exception getError() {
            return error;
        }
    }
}
