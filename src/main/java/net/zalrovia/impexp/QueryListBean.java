/*
 * Moves a query list definition, with its list items, link items and field expressions, between
 * the database and an XML fragment in both directions. Export reads each part through the
 * QueryListManager singleton and writes it as single-letter elements under a Query root,
 * base64-encoding style sheets, attached HTML and expressions. Import runs in two steps:
 * getObjectFromXmlNode parses that fragment into a QueryListContainer, and importFromObject then
 * writes the container through the same manager. Both directions give the inherited connection to
 * the shared manager before any manager call, so that step has to come first. Element names are
 * matched by exact text on both sides, so a tag change on one side needs the same change on the
 * other.
 */
package net.zalrovia.impexp;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 查询列表Bean
 * 
 */
public class QueryListBean extends A_ImpExpObject {
	
	/**
	 * 查询列表容器对象
	 */
	public class QueryListContainer {		
		//查询列表
		QueryList queryList = null;
		//列表项目
		ListItem[] listItems = null;
		//连接项目
		ListLinkItem[] listLinkItems = null;
		//列表字段表达式
		ListFieldExpression[] expressions = null;		
	}
	
	/**
	 * 获得导出Xml字符串
	 */
	public String getExportXmlString(String id) {
		// Elements are appended with no whitespace between them, so on import every child of a
		// block is an element.
		StringBuffer xml = new StringBuffer();
		// A non-numeric id throws NumberFormatException out of this method; nothing here catches
		// it.
		int qid = Integer.parseInt(id);
		QueryListManager qm = QueryListManager.getInstance();
		// The manager is a shared singleton, so the connection is set on it before the lookups
		// below use it.
		qm.setConnection(conn);
		QueryList qList = qm.getQueryListByKey(qid);
		// An unknown id yields an empty string, not an empty Query element.
		if (qList == null) {
			return "";
		}
		xml.append("<A>").append(qList.getId()).append("</A>");//编号
		xml.append("<B>").append(qList.getClassId()).append("</B>");//所属分类编号
		xml.append("<C>").append(StringTools.toXmlString(qList.getListName())).append("</C>");//列表名称
		// Blank optional values are left out entirely; the importer then keeps the QueryList
		// defaults for them, because it only reads elements that have content.
		if(!StringTools.isBlankStr(qList.getSortFields())) {
			xml.append("<D>").append(qList.getSortFields()).append("</D>");//缺省排序字段
		}
		xml.append("<E>").append(qList.getPageSize()).append("</E>");//分页大小
		xml.append("<F>").append(qList.getStyle()).append("</F>");//样式 0.竖列表 1.横列表
		xml.append("<G>").append(qList.getIsShowTitleName()).append("</G>");//是否显示列表名称
		xml.append("<H>").append(qList.getShowSequence()).append("</H>");//是否显示序号
		if(!StringTools.isBlankStr(qList.getStyleSheet())) {
			// Style sheet and attached HTML are base64-encoded so their markup survives inside the
			// XML; the importer decodes them with the configured save encoding.
			xml.append("<I>").append(StringTools.base64Encoder(qList.getStyleSheet())).append("</I>");//StyleSheet
		}
		if(!StringTools.isBlankStr(qList.getAttachHtml())) {
			xml.append("<J>").append(StringTools.base64Encoder(qList.getAttachHtml())).append("</J>");//AttachHtml
		}
		xml.append("<K>").append(qList.getPaginationId()).append("</K>");//分页器代号
		if (!StringTools.isBlankStr(qList.getMemo())) {
			xml.append("<L>").append(StringTools.toXmlString(qList.getMemo())).append("</L>");//备注
		}			
		ListItem[] listItems = null;
		try {
			// Items are looked up by the id string as given, while the link and expression lookups
			// use the parsed int. A failure here drops everything built so far and returns an
			// empty string.
			listItems = qm.searchOneQueryListFields(id);//查询本清单内的查询列表项目数组		
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		// A null array writes no ListItems block; the importer reads that as no items and then
		// deletes every stored item of the list.
		if (listItems != null) {
			xml.append("<ListItems>");
			for (int i = 0; i < listItems.length; i++) {
				xml.append("<ListItem>");
				xml.append("<A>").append(listItems[i].getListId()).append("</A>");//列表编号
				xml.append("<B>").append(listItems[i].getListFieldId()).append("</B>");//编号
				xml.append("<C>").append(listItems[i].getFieldId()).append("</C>");//字段代号
				if (!StringTools.isBlankStr(listItems[i].getFieldAlias())) {
					xml.append("<D>").append(listItems[i].getFieldAlias()).append("</D>");//字段别名
				}
				if(!StringTools.isBlankStr(listItems[i].getColumnWidth())) {
					xml.append("<E>").append(listItems[i].getColumnWidth()).append("</E>");//列宽
				}
				xml.append("<F>").append(StringTools.toXmlString(listItems[i].getListItemName())).append("</F>");//字段名称
				xml.append("<G>").append(listItems[i].getFormControl()).append("</G>");//表单控件类型
				xml.append("<H>").append(listItems[i].getNoWrap()).append("</H>");//内容不使用换行符
				xml.append("<I>").append(listItems[i].getShowZeroValue()).append("</I>");//当值为0时显示
				if(!StringTools.isBlankStr(listItems[i].getUrl())) {
					xml.append("<J>").append(StringTools.toXmlString(listItems[i].getUrl())).append("</J>");//目标地址
				}
				if(!StringTools.isBlankStr(listItems[i].getLinkTarget())) {
					xml.append("<K>").append(StringTools.toXmlString(listItems[i].getLinkTarget())).append("</K>");//链接目标框架
				}
				if(!StringTools.isBlankStr(listItems[i].getRoleId())) {
					xml.append("<L>").append(StringTools.toXmlString(listItems[i].getRoleId())).append("</L>");//相关角色编号
				}
				if(!StringTools.isBlankStr(listItems[i].getLinkRoleId())) {
					xml.append("<M>").append(StringTools.toXmlString(listItems[i].getLinkRoleId())).append("</M>");//链接角色编号
				}
				xml.append("<N>").append(listItems[i].getStatMethod()).append("</N>");//统计方法
				xml.append("<O>").append(listItems[i].getDisplayOrder()).append("</O>");//显示顺序
				xml.append("</ListItem>");
			}
			xml.append("</ListItems>");
		}
		// Link items and expressions are fetched by the parsed int id; a null result leaves its
		// block out of the XML.
		ListLinkItem[] listLinkItems = qm.getListLinkItemByListId(qid);
		if (listLinkItems != null) {
			// The block and element names are spelled LikItems and LikItem; getObjectFromXmlNode
			// matches that exact spelling, so both sides must change together.
			xml.append("<LikItems>");
			for (int i = 0; i < listLinkItems.length; i++) {
				xml.append("<LikItem>");
				xml.append("<A>").append(listLinkItems[i].getListId()).append("</A>");//列表编号
				xml.append("<B>").append(listLinkItems[i].getListFieldId()).append("</B>");//查询列表项目编号
				xml.append("<C>").append(listLinkItems[i].getLinkId()).append("</C>");//链接清单编号
				xml.append("<D>").append(listLinkItems[i].getFieldId()).append("</D>");//参数选定列表编号
				if(!StringTools.isBlankStr(listLinkItems[i].getFieldAlias())) {
					xml.append("<E>").append(StringTools.toXmlString(listLinkItems[i].getFieldAlias())).append("</E>");//字段别名
				}
				if(!StringTools.isBlankStr(listLinkItems[i].getListParamName())) {
					xml.append("<F>").append(StringTools.toXmlString(listLinkItems[i].getListParamName())).append("</F>");//列表参数名称
				}
				xml.append("<G>").append(listLinkItems[i].getParaType()).append("</G>");//参数类型 0.变参数 1.常参数
				xml.append("</LikItem>");
			}
			xml.append("</LikItems>");
		}
		ListFieldExpression[] expressions = qm.getListFieldExpressionByListId(qid);
		if (expressions != null) {
			xml.append("<Expressions>");
			for (int i = 0; i < expressions.length; i++) {
				xml.append("<Expression>");
				xml.append("<A>").append(expressions[i].getList_Id()).append("</A>");//列表编号
				xml.append("<B>").append(expressions[i].getListFieldId()).append("</B>");//编号
				if(!StringTools.isBlankStr(expressions[i].getExpression())) {
					// Both the source and the compiled expression are base64-encoded, mirroring
					// the decode in readExpressionFromXmlNode.
					xml.append("<C>").append(StringTools.base64Encoder(expressions[i].getExpression())).append("</C>");//表达式
				}
				if(!StringTools.isBlankStr(expressions[i].getCompileExpression())) {
					xml.append("<D>").append(StringTools.base64Encoder(expressions[i].getCompileExpression())).append("</D>");//编译表达式
				}
				xml.append("</Expression>");
			}
			xml.append("</Expressions>");
		}
		if (xml.length() > 0) {
			// Wraps the whole fragment in a Query root element.
			xml.insert(0, "<Query>").append("</Query>");
		}
		return xml.toString();
	}	
	
	/**
	 * 获得XML节点内的导入对象
	 */
	public Object getObjectFromXmlNode(Node nodeElement) {
		// Returns null when the node has no children or when any value fails to parse or decode,
		// so callers get either a filled container or nothing.
		QueryListContainer container = null;
		// Read once and used to decode the base64 StyleSheet and AttachHtml values.
		String encoding = Configuration.getInstance().getSaveEncoding();
		NodeList els = nodeElement.getChildNodes();
		if (els.getLength() > 0) {
			container = new QueryListContainer();
			try { 
				QueryList qList = new QueryList();
				int x;				
				for (x = 0; x < els.getLength(); x++) {
					Node itemNode = els.item(x);
					// Text nodes, comments and empty elements are skipped, so a blank value never
					// overwrites a default and item(0) always has a child to read.
					if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getChildNodes().getLength() != 0) {
						if (itemNode.getNodeName().equals("A")) {//编号
							// Each value is the node value of the element's first child, parsed in
							// base 10; a non-numeric value throws and is caught below.
							qList.setId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
						} else {
							if (itemNode.getNodeName().equals("B")) {//所属分类编号
								qList.setClassId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
							} else {
								if (itemNode.getNodeName().equals("C")) {//列表名称
									qList.setListName(itemNode.getChildNodes().item(0).getNodeValue());
								} else {
									if (itemNode.getNodeName().equals("D")) {//缺省排序字段
										qList.setSortFields(itemNode.getChildNodes().item(0).getNodeValue());
									} else {
										if (itemNode.getNodeName().equals("E")) {//分页大小
											qList.setPageSize(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
										} else {
											if (itemNode.getNodeName().equals("F")) {//样式 0.竖列表 1.横列表
												qList.setStyle(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
											} else {
												if (itemNode.getNodeName().equals("G")) {//是否显示列表名称
													qList.setIsShowTitleName(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
												} else {
													if (itemNode.getNodeName().equals("H")) {//是否显示序号
														qList.setShowSequence(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
													} else {
														if (itemNode.getNodeName().equals("I")) {//StyleSheet
															qList.setStyleSheet(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(), encoding));
														} else {
															if (itemNode.getNodeName().equals("J")) {//AttachHtml
																qList.setAttachHtml(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(), encoding));
															} else {
																if (itemNode.getNodeName().equals("K")) {//分页器代号
																	qList.setPaginationId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
																} else {
																	if(itemNode.getNodeName().equals("L")) {//备注
																		qList.setMemo(itemNode.getChildNodes().item(0).getNodeValue());
																	} else {
																		if (itemNode.getNodeName().equals("ListItems")) {//列表项目
																			// A ListItems element with no children gives null,
																			// which leaves the container field null.
																			ListItem[] listItems = readListFieldFromXmlNode(itemNode);//读取列表字段
																			if(listItems != null) {
																				container.listItems = listItems;
																			}																			
																		} else {
																			if (itemNode.getNodeName().equals("LikItems")) {//列表连接
																				ListLinkItem[] listLinkItems = readListLinkFromXmlNode(itemNode);//读取连接字段
																				if(listLinkItems != null) {
																					container.listLinkItems = listLinkItems;																					
																				}
																			} else {
																				if (itemNode.getNodeName().equals("Expressions")) {//字段表达式
																					ListFieldExpression[] expressions = readExpressionFromXmlNode(itemNode);//读取表达式字段
																					if(expressions != null) {
																						container.expressions = expressions;																					
																					}
																				} 
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// The QueryList is attached once any element with content is seen; if no
						// child qualifies, the container comes back with a null queryList, which
						// importFromObject rejects.
						container.queryList = qList;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any parse or decode failure, including one thrown from the block readers,
				// discards the whole container.
				container = null;
			}		
		}else {
			container = null;
		}
		return container;
	}
	
	/**
	 * 从Xml节点读入查询列表项目
	 */
	private ListItem[] readListFieldFromXmlNode(Node nodeElement) {
		ListItem[] fields;
		NodeList els = nodeElement.getChildNodes();
		// Returns null for an empty block, which the caller treats as no items.
		if(els.getLength() == 0) {
			return null;
		}		
		// The array gets one slot per child node of any type, and every slot gets a ListItem; a
		// child that is not a matching element leaves its fields at their defaults.
		fields = new ListItem[els.getLength()];
		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();
			fields[i] = new ListItem();
			int j;
			for (j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				// Same filter as the parent parser: only elements with content are read, so
				// omitted optional values stay unset.
				if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getChildNodes().getLength() != 0) {
					if (itemNode.getNodeName().equals("A")) {//列表编号
						fields[i].setListId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else {
						if (itemNode.getNodeName().equals("B")) {//编号
							fields[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
						} else {
							if (itemNode.getNodeName().equals("C")) {//字段代号
								fields[i].setFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
							} else {
								if (itemNode.getNodeName().equals("D")) {//字段别名
									fields[i].setFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
								} else {
									if (itemNode.getNodeName().equals("E")) {//列宽
										fields[i].setColumnWidth(itemNode.getChildNodes().item(0).getNodeValue());
									} else {
										if (itemNode.getNodeName().equals("F")) {//字段名称
											fields[i].setListItemName(itemNode.getChildNodes().item(0).getNodeValue());
										} else {
											if (itemNode.getNodeName().equals("G")) {//表单控件类型
												fields[i].setFormControl(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
											} else {
												if (itemNode.getNodeName().equals("H")) {//内容不使用换行符
													fields[i].setNoWrap(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
												} else {
													if (itemNode.getNodeName().equals("I")) {//当值为0时显示
														fields[i].setShowZeroValue(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
													} else {
														if (itemNode.getNodeName().equals("J")) {//目标地址
															fields[i].setUrl(itemNode.getChildNodes().item(0).getNodeValue());
														} else {
															if (itemNode.getNodeName().equals("K")) {//链接目标框架
																fields[i].setLinkTarget(itemNode.getChildNodes().item(0).getNodeValue());
															} else {
																if (itemNode.getNodeName().equals("L")) {//相关角色编号
																	fields[i].setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
																} else {
																	if (itemNode.getNodeName().equals("M")) {//链接角色编号
																		fields[i].setLinkRoleId(itemNode.getChildNodes().item(0).getNodeValue());
																	} else {
																		if (itemNode.getNodeName().equals("N")) {//统计方法
																			fields[i].setStatMethod(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
																		} else {
																			if(itemNode.getNodeName().equals("O")) {//显示顺序
																				fields[i].setDisplayOrder(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
																			} 
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return fields;
	}
	
	/**
	 * 从Xml节点读入查询列表连接
	 */
	private ListLinkItem[] readListLinkFromXmlNode(Node nodeElement) {
		ListLinkItem[] links;
		NodeList els = nodeElement.getChildNodes();
		if(els.getLength() == 0) {
			return null;
		}		
		// One ListLinkItem per child node, filled the same way as list items; tags that match
		// nothing leave fields at their defaults.
		links = new ListLinkItem[els.getLength()];
		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();
			links[i] = new ListLinkItem();
			int j;
			for (j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getChildNodes().getLength() != 0) {
					if (itemNode.getNodeName().equals("A")) {//列表编号
						// A non-numeric value throws NumberFormatException up to
						// getObjectFromXmlNode, which then returns null.
						links[i].setListId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else {
						if (itemNode.getNodeName().equals("B")) {//查询列表项目编号
							links[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
						} else {
							if (itemNode.getNodeName().equals("C")) {//链接清单编号
								links[i].setLinkId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
							} else {
								if (itemNode.getNodeName().equals("D")) {//参数选定列表编号
									links[i].setFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
								} else {
									if (itemNode.getNodeName().equals("E")) {//字段别名
										links[i].setFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
									} else {
										if (itemNode.getNodeName().equals("F")) {//列表参数名称
											links[i].setListParamName(itemNode.getChildNodes().item(0).getNodeValue());
										} else {
											if (itemNode.getNodeName().equals("G")) {//参数类型 0.变参数 1.常参数
												links[i].setParaType(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return links;
	}
	
	/**
	 * 读入表达式
	 */
	private ListFieldExpression[] readExpressionFromXmlNode(Node nodeElement) throws Exception {
		ListFieldExpression[] exps;
		NodeList els = nodeElement.getChildNodes();
		if(els.getLength() == 0) {
			return null;
		}		
		exps = new ListFieldExpression[els.getLength()];
		// Read only after the empty check; used to decode both expression texts.
		String encoding = Configuration.getInstance().getSaveEncoding();
		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();
			exps[i] = new ListFieldExpression();
			int j;
			for (j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getChildNodes().getLength() != 0) {
					if (itemNode.getNodeName().equals("A")) {//列表编号
						exps[i].setList_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else {
						if (itemNode.getNodeName().equals("B")) {//编号
							exps[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
						} else {
							if (itemNode.getNodeName().equals("C")) {//表达式
								// Any exception from decoding passes through the throws clause to
								// getObjectFromXmlNode, which then returns null.
								exps[i].setExpression(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(), encoding));
							} else {
								if (itemNode.getNodeName().equals("D")) {//编译表达式
									exps[i].setCompileExpression(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(), encoding));
								}
							}
						}
					}
				}
			}
		}
		return exps;
	}

	/**
	 * 导入对象
	 */
	public int importFromObject(Object impObject) {
		// Only a QueryListContainer is accepted; anything else fails with an alert before the
		// database is touched.
		if (impObject == null || !(impObject instanceof QueryListContainer)) {
			addAlertMessage("查询列表导入对象为空或类型错误");
			return IMPORT_FAILURE;
		}
		//开始导入
		QueryListContainer container = (QueryListContainer) impObject;
		//导入查询列表
		QueryList queryList = container.queryList;
		// A container parsed from a node with no usable elements has no QueryList and is rejected
		// here before any write.
		if(queryList == null) {
			addAlertMessage("查询列表导入对象为空或类型错误");
			return IMPORT_FAILURE;
		}
		QueryListManager qm = QueryListManager.getInstance();
		qm.setConnection(conn);
		try {
			// The list row is written first and its failure stops the import; the child tables
			// below are synchronised only after it succeeds.
			qm.importQueryList(queryList);
		} catch(Exception ex) {
			addAlertMessage("查询列表导入失败：" + ex);
			return IMPORT_FAILURE;
		}
		
		//导入查询列表项目
		ListItem[] listItems = container.listItems;
		// Child rows are synchronised against the stored ones by key: stored ids are updated (mode
		// 1), new ids inserted (mode 0), and ids still in the map afterwards are deleted. Example:
		// stored keys 3 and 5 with imported items 3 and 7 give update [3], insert [7], delete {5}.
		HashMap fields = qm.getExistListFieldIds(queryList.getId());
		ArrayList addField = new ArrayList();
		ArrayList modField = new ArrayList();
		// A null array leaves the map untouched, so every stored item of the list is deleted.
		if(listItems != null) {
			for(int i = 0; i < listItems.length; i++) {
				// The key is the decimal string of the list field id. If the same id appears
				// twice, the first copy is updated and, because its key was then removed, the
				// second is inserted.
				String id = new StringBuffer(String.valueOf(listItems[i].getListFieldId())).toString();			
				if(fields.containsKey(id)) {
					modField.add(listItems[i]);
					// Removing the key marks it as kept, so the delete step below skips it.
					fields.remove(id);
				} else {
					addField.add(listItems[i]);
				}
			}
		}
		// Insert, update and delete run in that order; a failure only adds an alert, and the link
		// and expression stages still run.
		try {
			if(addField.size() > 0) {
				qm.importListItems(addField, 0);
			}
			if(modField.size() > 0) {
				qm.importListItems(modField, 1);
			}
			if(fields.size() > 0) {
				qm.deleteListItems(queryList.getId(), fields);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}
		
		//导入查询列表连接
		ListLinkItem[] listLinkItems = container.listLinkItems;
		HashMap lIds = qm.getExistLinkItemsIds(queryList.getId());
		ArrayList addItems = new ArrayList();
		ArrayList modItems = new ArrayList();
		if(listLinkItems != null) {
			for(int j = 0; j < listLinkItems.length; j++) {
				// Link rows are keyed by list field id and link id joined with an underscore, so
				// field 4 linking to list 12 gives the key 4_12.
				String id = new StringBuffer().append(listLinkItems[j].getListFieldId()).append("_").append(listLinkItems[j].getLinkId()).toString();
				if(lIds.containsKey(id)) {
					modItems.add(listLinkItems[j]);
					lIds.remove(id);
				} else {
					addItems.add(listLinkItems[j]);
				}
			}
		}
		// Same insert, update, delete order as the list items, with errors reported as alerts but
		// not fatal.
		try {
			if(addItems.size() > 0) {
				qm.importLinkItems(addItems, 0);
			}
			if(modItems.size() > 0) {
				qm.importLinkItems(modItems, 1);
			}
			if(lIds.size() > 0) {
				qm.deleteLinkItems(queryList.getId(), lIds);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}
		
		//导入字段表达式
		ListFieldExpression[] expressions = container.expressions;
		HashMap eIds = qm.getExistFieldExpressionIds(queryList.getId());
		ArrayList addExps = new ArrayList();
		ArrayList modExps = new ArrayList();
		if(expressions != null) {
			for(int j = 0; j < expressions.length; j++) {
				// Expressions are keyed by list field id alone, the same way as list items.
				String id = new StringBuffer(String.valueOf(expressions[j].getListFieldId())).toString();			
				if(eIds.containsKey(id)) {
					modExps.add(expressions[j]);
					eIds.remove(id);
				} else {
					addExps.add(expressions[j]);
				}
			}
		}
		try {
			if(addExps.size() > 0) {
				qm.importFieldExpression(addExps, 0);
			}
			if(modExps.size() > 0) {
				qm.importFieldExpression(modExps, 1);
			}
			if(eIds.size() > 0) {
				qm.deleteFieldExpression(queryList.getId(), eIds);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}
		
		// Success is returned even when a child stage failed; those failures show only as alert
		// messages.
		return IMPORT_SUCCESS;
	}

}
