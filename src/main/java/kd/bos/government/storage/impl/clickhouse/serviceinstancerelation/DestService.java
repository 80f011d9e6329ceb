/*
 * One called target service in the service-instance relation view. Name, protocol, service type
 * and average time are fixed at construction. The call count and the set of target instances are
 * filled afterwards through the setter and the live set.
 */
package kd.bos.government.storage.impl.clickhouse.serviceinstancerelation;

import java.util.HashSet;
import java.util.Set;

public class DestService {

    /**
     *  目标服务名称
     */
    private String name;
    /**
     *  调用协议
     */
    private String protocol;
    /**
     *  目标服务类型
     */
    private String destServiceType;
    /**
     *  平均耗时
     */
    private double avgTime;
    /**
     *  调用次数
     */
    private int callCount;
    /**
     *  目标实例列表
     */
    private Set<String> destInstances;

    /**
     * The instance set starts empty and the getter returns it live, so callers fill it in place.
     */
    public DestService(String name, String protocol, String destServiceType, double avgTime) {
        super();
        this.name = name;
        this.protocol = protocol;
        this.destServiceType = destServiceType;
        this.avgTime = avgTime;
        destInstances = new HashSet<String>(8);
    }

    /**
     * Returns destServiceType, under a getter name that differs from the field.
     */
    public String getDescServiceType() {
        return destServiceType;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Exposes avgTime under the name getAvg_time.
     */
    public double getAvg_time() {
        return avgTime;
    }

    /**
     * Starts at 0 because the constructor never sets it, so it stays 0 until setCallCount runs.
     */
    public int getCallCount() {
        return callCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public Set<String> getDestInstances() {
        return destInstances;
    }

    public void setDestInstances(Set<String> destInstances) {
        this.destInstances = destInstances;
    }
}
