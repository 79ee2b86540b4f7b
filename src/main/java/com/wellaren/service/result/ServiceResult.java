package com.wellaren.service.result;

/**
 * What a call to a service gave: its data when it succeeded, else the failure's message.
 */
public final class ServiceResult<T> {

    public final boolean success;
    public final T data;
    public final String message;

    public ServiceResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }
}
