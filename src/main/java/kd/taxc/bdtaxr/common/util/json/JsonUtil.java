/*
 * Converts between JSON text and objects with one shared Jackson ObjectMapper, rethrowing
 * Jackson's checked processing errors as IllegalArgumentException with the cause kept.
 */
package kd.taxc.bdtaxr.common.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON读写（Jackson）
 */
public class JsonUtil {

    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
