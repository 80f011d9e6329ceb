/*
 * Holds one key with the destinations it calls, kept in a map, plus the source instances and
 * source types. The constructor creates all three collections empty, so they are never null. The
 * getters return those same live collections, so callers fill them in place.
 */
package kd.bos.government.storage.impl.clickhouse.serviceinstancerelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Component {
	
	/**
	 *  默认实例编码
	 */
	private String key;
	/**
	 *  调用的目标实例列表
	 */
	private Map<String, DestService> destServiceMap;
	/**
	 * 卫戌实例列表
	 */
	private Set<String> srcServiceInstances;
	
	/**
	 *  源服务类型列表卫戌实例对应的组件类型列表
	 */
	private List<String> srcServiceType;

	public Component(String key) {
		super();
		this.key = key;
		destServiceMap = new HashMap<String, DestService>(8);
		srcServiceInstances = new HashSet<String>(8);
		srcServiceType = new ArrayList<>(8);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, DestService> getDestServiceMap() {
		return destServiceMap;
	}
	
	public Set<String> getSrcServiceInstances() {
		return srcServiceInstances;
	}

	public List<String> getSrcServiceType() {
		return srcServiceType;
	}

}
