// Stand-in for the platform's kd.bos.elect.ElectFactory: gives the elector of an election name.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One elector per election name.
 */
public class ElectFactory {
    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, k -> new Elector());
    }
}
