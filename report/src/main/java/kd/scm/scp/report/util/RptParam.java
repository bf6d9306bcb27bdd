/*
 * Carries the material text read from the report filter and the material ids matched to it. The
 * ids start as an empty set until setMaterialIds replaces them.
 */
package kd.scm.scp.report.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.report.FilterInfo;

/**
 * 报表查询参数：物料文本及其匹配的物料id
 */
public class RptParam {
	private final String material;

	private Set<Long> materialIds = new HashSet<>();

	public RptParam(FilterInfo filter) {
		this.material = filter.getString("material");
	}

	public String getMaterial() {
		return material;
	}

	public Set<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(Set<Long> materialIds) {
		this.materialIds = materialIds;
	}
}
