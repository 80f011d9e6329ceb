/*
 * Checks that an unknown storage type and the DB type both resolve to the same NoOutStorage
 * instance. It then calls every method of Storage by reflection with zero or null arguments and
 * expects each non-void result to be a non-null, empty Map or Collection.
 */
package kd.bos.government.storage.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;

import org.junit.jupiter.api.Test;

public class NoOutStorageTest {

    @Test
    public void dbAndUnknownTypesDropWritesAndAnswerEmpty() throws Exception {
        Storage storage = StorageFactory.getStorage(StorageType.getStorageType("unknown"));
        assertTrue(storage instanceof NoOutStorage);
        assertSame(storage, StorageFactory.getStorage(StorageType.DB));
        for (Method method : Storage.class.getMethods()) {
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                // Only int parameters get a primitive value; any other primitive parameter would
                // get null and make invoke throw IllegalArgumentException.
                args[i] = method.getParameterTypes()[i] == int.class ? 0 : null;
            }
            Object result = method.invoke(storage, args);
            if (method.getReturnType() != void.class) {
                assertNotNull(result, method.getName());
                // Any return value that is not a Map is cast to Collection, so a method returning
                // another type would fail here with ClassCastException.
                assertTrue(result instanceof Map ? ((Map<?, ?>) result).isEmpty() : ((Collection<?>) result).isEmpty(), method.getName());
            }
        }
    }
}
