/*
 * Holder of a product's type, version string and ref, read and written through getters and
 * setters; the ignore methods accept a value and discard it, and toString prints all three fields.
 */
package com.melvaren.scuolabook.model;

public class ProductInfo {

	private String version;
	private String ref;
		
	/**
	 * Leaves type at 0 and version and ref null.
	 */
	public ProductInfo() {}

	public ProductInfo(int type) { this.type = type; }
	public int getType() { return type; }
	public void ignoreBookVersion(int version) {}
	public String getRef() { return ref; }
	public void ignoreInstrumentsVersion(int version) {}
	public void ignoreId(long id) {}
	public String getVersion() { return version; }
	public void setRef(String ref) { this.ref = ref; }
	private int type;
	public void setVersion(String version) { this.version = version; }
	public void setType(int type) { this.type = type; }
	public void ignoreSpineOrItemsVersion(int version) {};
	public void ignoreBlocksVersion(int version) {};
	public void ignoreAssetsVersion(int version) {};
	
	@Override
	public String toString() {
		return String.format("Type: %s, Version: %s, Ref: %s", type, version, ref);
	}
}
