/*
 * Click callbacks for menu slider entries; only auto-synchronize carries a value, a boolean
 * status.
 */
package com.melvaren.scuolabook.listener;

public interface MenuSliderListener {
	public void onClickAutoSynchronize(boolean status);
	public void onClickGuide();
	public void onClickImportBook();
	public void onClickLogout();
	public void onClickOfferBook();
	public void onClickReportProblem();
}
