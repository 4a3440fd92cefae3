/*
 * Holds one page of list records in an ArrayList along with paging figures: current page, page
 * size, total pages and total record count. Callers set the paging figures; nothing here computes
 * them from the records.
 */
package net.gartania.engine;

import java.io.Serializable;

/**
 * <P>封装列表中的数据项。</P>
 * ListResult类用来表示列表，列表中的每条记录都由一个ListObjectBean类来表示。
 */

public class ListResult implements Serializable {
  
  private static final long serialVersionUID = -1l;

  private int temp_Id = 0;
  
	private int currentPage = 1;
	private int totalPage = 0;
	private int pageSize = 0;
	private long totalRecord = 0;

	/**
	 * All records of the list
	 */
	private java.util.ArrayList listObjects = new java.util.ArrayList();

	/**
	 * @param theList ListObjectBean
	 */
	public void add(ListObjectBean theList) {
    // Appending leaves the record's rowIndex unchanged.
    listObjects.add(theList);
  }

	/**
	 * Inserts a record and renumbers the row indexes of the following records.
	 * @param index int
	 * @param theList ListObjectBean
	 */
	public void add(int index, ListObjectBean theList) {
		listObjects.add(index, theList);
		theList.rowIndex = index;

		// Inserting x at 1 into [a,b,c] gives [a,x,b,c]: x gets rowIndex 1 and this loop moves b
		// to 2 and c to 3, so each rowIndex matches its list position again.
		for (int i = index + 1; i < listObjects.size(); i++) {
			((ListObjectBean)listObjects.get(i)).rowIndex = i;
		}

	}

	/**
	 *
	 * @param index int
	 */
	public void remove(int index) {
		// Later records are not renumbered here, so their rowIndex stays one above their new
		// position.
		listObjects.remove(index);
	}

	public void clear() {
		listObjects.clear();
	}

	/**
	 *
	 * @param index int
	 * @return ListObjectBean
	 */
	public ListObjectBean get(int index) {
		return (ListObjectBean) listObjects.get(index);
	}

	/**
	 *
	 * @return int
	 */
	public int length() {
    return listObjects.size();
  }

  public int getTemp_Id() {
    return temp_Id;
  }

  public void setTemp_Id(int temp_Id) {
    this.temp_Id = temp_Id;
  }

  public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// A page of zero or below becomes 1, so currentPage never drops under 1.
		if (currentPage <= 0)
			this.currentPage = 1;
		else
			this.currentPage = currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setTotalRecord(long totalRecord)
	{
		this.totalRecord = totalRecord;
	}

	public long getTotalRecord()
	{
		return this.totalRecord;
	}
}
