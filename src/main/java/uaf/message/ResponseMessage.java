/*
 * Decodes an ASM reply whose payload type only the caller knows. fromJson passes Gson a runtime
 * parameterised type, so responseData comes back as that class rather than a generic map.
 */
package uaf.message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * An ASM response: statusCode (0 success) and the operation's output as responseData.
 */
public class ResponseMessage<T> {
    public short statusCode;
    public T responseData;

    /**
     * Reads the message with its responseData as an object of the given type.
     */
    public static <T> ResponseMessage<T> fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, TypeToken.getParameterized(ResponseMessage.class, type).getType());
    }
}
