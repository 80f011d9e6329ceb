// Stand-in for the platform's kd.bos.util.JSONUtils: JSON text to and from objects, through fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

/**
 * JSON conversion.
 */
public class JSONUtils {

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Reads json into a new clazz object. With ignoreUnknown false, a key the class has no
     * property for fails the call.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) {
        if (ignoreUnknown) {
            return JSON.parseObject(json, clazz);
        }
        return JSON.parseObject(json, clazz, ParserConfig.getGlobalInstance(), null,
                JSON.DEFAULT_PARSER_FEATURE & ~Feature.IgnoreNotMatch.mask);
    }
}
