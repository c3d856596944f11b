package me.welretor.api.impl.base;

/**
 * A successful server answer; the value is the parsed body.
 */
public class ApiResponse<T> {
    private final T value;

    public ApiResponse(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
