/*
 * Carries paging state for one page of results, plus a status code and message. The caller sets
 * the page size first, then the total record count, which derives the page count. The navigation
 * helpers then wrap the given HTML in an anchor whose onclick runs fnName with every "#ID"
 * replaced by the target page number. When that move is impossible they return the HTML unchanged.
 */
package net.sylaria.common;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class PageObjectBean implements Serializable{

	

	private static final long serialVersionUID = 1L;

	/**
	 * Pages are 1-based; the helpers treat 1 or less as the first page.
	 */
	private int currentPage = 1;

	private int totalPage;

	private int pageSize = 12;

	private Object listObject;

	private int code = 0;

	private String message = null;

	int totalCount = 0;

	public PageObjectBean() {
		super();
	}

	public int getCurrentPage() {

		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Gives a row's running number across all pages, zero-padded below 10. With pageSize 12, page
	 * 2 and currentSeq 3, 12*1+3 = 15 gives "15"; on page 1, currentSeq 3 gives "03".
	 */
	public String getSequence(int currentSeq) {
		int intSeq = this.pageSize * (currentPage - 1) + currentSeq;
		String finalSeq = null;
		if (intSeq < 10)
			finalSeq = new StringBuffer().append("0").append(intSeq).toString();
		else
			finalSeq = new StringBuffer().append(intSeq).toString();
		return finalSeq;
	}

	public String getFirstPageHtml(String html, String fnName) {
		if (this.currentPage <= 1) {
			return html;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("<a href=\"#\" onclick=\"");
			// Every "#ID" in fnName is replaced: for example, "goPage(#ID)" becomes "goPage(1)".
			sb.append(fnName.replaceAll("#ID", "1"));
			sb.append("; return false;\">");
			sb.append(html);
			sb.append("</a>");
			return sb.toString();
		}
	}

	public String getPreviousPageHtml(String html, String fnName) {
		if (this.currentPage <= 1) {
			return html;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("<a href=\"#\" onclick=\"");
			sb.append(fnName.replaceAll("#ID", new StringBuffer().append(
					this.currentPage - 1).toString()));
			sb.append("; return false;\">");
			sb.append(html);
			sb.append("</a>");
			return sb.toString();
		}
	}

	public String getNextPageHtml(String html, String fnName) {

		// totalPage stays 0 until setTotalRecordCount runs, so before that any page counts as the
		// last one and no next link is built.
		if (this.currentPage >= this.totalPage) {
			return html;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("<a href=\"#\" onclick=\"");
			sb.append(fnName.replaceAll("#ID", new StringBuffer().append(
					this.currentPage + 1).toString()));
			sb.append("; return false;\">");
			sb.append(html);
			sb.append("</a>");
			return sb.toString();
		}
	}

	public String getLastPageHtml(String html, String fnName) {
		if (this.currentPage >= this.totalPage) {
			return html;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("<a href=\"#\" onclick=\"");
			sb.append(fnName.replaceAll("#ID", new StringBuffer().append(
					this.totalPage).toString()));
			sb.append("; return false;\">");
			sb.append(html);
			sb.append("</a>");
			return sb.toString();
		}
	}

	public boolean isLastPage() {

		if (this.totalPage <= this.currentPage) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFirstPage() {

		if (this.currentPage <= 1) {
			return true;
		} else {
			return false;
		}
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getTotalRecordCount() {
		return this.totalCount;
	}

	public void setTotalRecordCount(int count) {
		totalCount = count;
		// Ceiling division with a minimum of one page. At size 12, 25 records give 2 rounded up to
		// 3, 24 give 2, and 0 give 0 raised to 1. A pageSize of 0 throws an ArithmeticException.
		int totalPageNum = totalCount / this.pageSize;
		if (totalPageNum == 0 || totalCount % this.pageSize != 0)
			totalPageNum++;
		this.totalPage = totalPageNum;
	}

	public void setPageSize(int pageSize) {

		// Does not recompute totalPage, so call setTotalRecordCount again after changing the size.
		this.pageSize = pageSize;
	}

	public void setMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {

		return StringTools.ifNull(message);
	}

	public int getPageSize() {

		return pageSize;
	}

	public Object getListObject() {

		return listObject;
	}

	public void setListObject(Object listObject) {
		this.listObject = listObject;
	}
}
