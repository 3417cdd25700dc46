/*
 * Runs an import dialog that turns an uploaded Excel sheet into rows for a parent form. The upload
 * handler parses the sheet and checks the template header, the required columns and any blank gaps
 * between data rows. It then checks payee, payee bank and fund-flow-item numbers and names against
 * enabled master data. A fully valid file is cached as JSON in the page cache and the confirm
 * button is enabled. Clicking confirm reads that cache and returns it with the chosen import
 * method to the parent, so a successful upload must come before it.
 */
package kd.fi.cas.formplugin.entryimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/***
 * 分录导入
 * **/
public class EntryImport extends AbstractFormPlugin implements UploadListener {

	private static Log logger = LogFactory.getLog(EntryImport.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The three buttons are routed to click(). The btnupload image gets this plugin as its
		// upload listener, so a chosen file arrives in upload().
		this.addClickListeners("btnresetfile", "download", "btn_upload");
		Image fileLabel = this.getControl("btnupload");
		fileLabel.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Confirm stays disabled until upload() parses a file without errors, which keeps
		// uploadData() from reading a page cache that was never filled.
		this.getView().setVisible(false, "filepanel");
		this.getView().setEnable(false, "btn_upload");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control contol = (Control) evt.getSource();
		String key = contol.getKey();
		// Any key other than the three cases falls through the switch and does nothing.
		switch (key) {
			case "btnresetfile":
				// Reset clears the file fields and disables confirm. The page cache still holds
				// the last rows, but they can't be returned until another successful upload
				// enables confirm and overwrites them.
				this.getModel().setValue("filename", "");
				this.getModel().setValue("filepath", "");
				this.getView().setVisible(false, "filepanel");
				this.getView().setVisible(true, "uploadpanel");
				this.getView().setEnable(false, "btn_upload");
				break;

			case "download":
				FormShowParameter currShowParameter = this.getView().getFormShowParameter();
				// The BillFormId given by the opener is passed on with type IMPT, so the
				// downloaded template carries the identifier that upload() checks in row 0.
				String billFormId = currShowParameter.getCustomParam("BillFormId");

				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bos_downloadtemplate");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCustomParam("BillFormId", billFormId);
				showParameter.setCustomParam("TemplateType", "IMPT");
				this.getView().showForm(showParameter);
				break;
			case "btn_upload":
				this.uploadData();
				break;
		}
	}

	private void uploadData() {
        // The JSON was written by upload() on success. The parent receives a map with exactly two
        // keys: imptmethod and rowDatas.
        String rowDataString = this.getPageCache().get("rowDatas");
        List<Map<String, Object>> rowDatas = (List<Map<String, Object>>) SerializationUtils.fromJsonString(rowDataString, List.class);
		Object importMethod = this.getModel().getValue("imptmethod");
		Map<String, Object> returnData = new HashMap();
		returnData.put("imptmethod", importMethod);
		returnData.put("rowDatas", rowDatas);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}


	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);

		Object[] urls = evt.getUrls();
		// 正常情况下只上传一张，如果超过一张默认去第一张显示
		String url = (String) urls[0];
		FileService service = FileServiceFactory.getAttachmentFileService();
		InputStream inputStream = service.getInputStream(url);

		// Holds the zero-based numbers of non-empty data rows, so blank gaps between them can be
		// found after the read.
		List<Integer> dataIndexes = new ArrayList<>();

		// These collections are filled by the anonymous row handler, so they are declared before
		// it and never reassigned.
		List<Integer> mustInputIndexes = new ArrayList<>();
		StringBuffer errorInfo = new StringBuffer();
		Map<Integer, String> title = new HashMap<>();
		List<Map<String, String>> returnData = new ArrayList<>();

		// Both values come from the opener and name the template that row 0 of the sheet must
		// match.
		String billEntryId = (String)this.getView().getFormShowParameter().getCustomParam("BillEntryId");
		String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");

		try {
			ExcelReader excelReader = new ExcelReader();
			excelReader.read(inputStream, new SheetHandler() {
				@Override
				public void handleRow(ParsedRow row) {
					// Cell 0 of row 0 passes if it equals BillEntryId ignoring case. It also
					// passes if its part after " # " equals BillEntryId ignoring case, or equals
					// BillFormId exactly. For example, "x # entryentity" passes when BillEntryId
					// is entryentity. A cell without " # " that fails the first test makes
					// split()[1] throw, and the generic Exception branch then reports it.
					if (row.getRowNum() == 0) {
						if (row.isEmpty() || !(row.get(0).equalsIgnoreCase(billEntryId) || row.get(0).split(" # ")[1].equalsIgnoreCase(billEntryId) || row.get(0).split(" # ")[1].equals(billFormId))) {
							throw new KDBizException(ResManager.loadKDString("模板格式错误，请重新下载模板。", "EntryImport_01", "fi-cas-formplugin", new Object[0]));
						}
					} else if (row.getRowNum() == 2) {
						// Row 2 holds the column titles. For "*Payee # payee.number", the leading
						// * marks the column as required and the data key is payee.number. A title
						// without " # " is used whole as the key.
						Map<Integer, String> rowTitle = row.getData();
						rowTitle.forEach((index,titleName) -> {
							//带*，必填项
							if (titleName.startsWith("*")) {
								mustInputIndexes.add(index);
							}

							String titleStr = titleName;
							if (titleName.contains(" # ")) {
								titleStr = titleName.split(" # ")[1];
							}

							title.put(index, titleStr);
						});
					} else if (row.getRowNum() > 1 && !row.isEmpty() && row.getRowNum() != 3) {
						dataIndexes.add(row.getRowNum());

						//检查必填项是否为空
						for (Integer index : mustInputIndexes) {
							if (row.get(index) == null || "".equals(row.get(index))) {
								String entryImport_02 = String.format(ResManager.loadKDString("请补充第%s行必填项。", "EntryImport_02", "fi-cas-formplugin", new Object[0]), row.getRowNum() + 1);
								errorInfo.append(entryImport_02);
								break;
							}
						}

						// 将该行数据存入集合returnData
						Map<String, String> dataRow = new HashMap<>();
						// The one-based Excel row is stored as a string so later messages can name
						// it.
						dataRow.put("excelrow", row.getRowNum() + 1 + "");
						// If the title row had no cells, no data row is kept, and the empty-result
						// message below is shown.
						if (title.size() > 0) {
							title.forEach((index, key) -> dataRow.put(key, row.get(index)));
							returnData.add(dataRow);
						}
					}
				}
			});

			// Any required-field messages gathered so far are shown as the detail, and the confirm
			// button is left as it was.
			if (returnData.size() < 1) {
				getView().showMessage(ResManager.loadKDString("未解析到有效数据。", "EntryImport_15", "fi-cas-formplugin", new Object[0]), errorInfo.toString(), MessageTypes.Default);
            	return;
            }
			//只保留连续数据行的起始行号，剩余多于一段说明数据行之间有空行
			for (int i = dataIndexes.size() - 1; i > 0; i--) {
				if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
					dataIndexes.remove(i);
				}
			}
			// Two or more run starts mean a blank row sits between data rows. The exception thrown
			// here is caught by the KDBizException branch, which disables confirm.
			if (dataIndexes.size() >= 2) {
				StringBuilder sb = new StringBuilder();

				Integer i = 1;
				Integer size = dataIndexes.size();
				Integer first = dataIndexes.get(0);
				Integer last = dataIndexes.get(i);
				while (i < size) {
					sb.append(++first + 1).append("、");
					if (first + 1 != last) {
						continue;
					}
					if (++i >= size) {
						break;
					}
					first = last;
					last = dataIndexes.get(i);
				}
				sb.setLength((sb.length() - 1));

				throw new KDBizException(ResManager.loadKDString("存在为空的数据行，请删除后再继续操作。", "EntryImport_03", "fi-cas-formplugin", new Object[0]));
			}

			// The distinct values of each field are gathered so each field needs only one query by
			// number and one by name.
			Set<String> payeeNums = new HashSet<String>(returnData.size());
			Set<String> payeebankNums = new HashSet<String>(returnData.size());
			Set<String> undflowItemNums = new HashSet<String>(returnData.size());
			FormShowParameter currShowParameter = this.getView().getFormShowParameter();
			// payeetype is the entity used for payee lookup. When it is empty or "other", both
			// payee sets are cleared, so no payee value is reported as missing.
			String payeetype = currShowParameter.getCustomParam("payeetype");

			for (Map<String, String> rowData : returnData) {
				payeeNums.add(rowData.get("payee.number"));
				payeebankNums.add(rowData.get("payeebank.number"));
				undflowItemNums.add(rowData.get("e_fundflowitem.number"));
			}
			// Null and blank values are dropped so they are neither queried nor later reported as
			// missing from the system.
			payeeNums.remove(null);
			payeeNums.remove("");
			payeebankNums.remove(null);
			payeebankNums.remove("");
			undflowItemNums.remove(null);
			undflowItemNums.remove("");
			Set<String> payeeNames = new HashSet<String>(returnData.size());
			Set<String> payeebankNames = new HashSet<String>(returnData.size());
			Set<String> undflowItemNames = new HashSet<String>(returnData.size());

			for (Map<String, String> rowData : returnData) {
				payeeNames.add(rowData.get("payee.name"));
				payeebankNames.add(rowData.get("payeebank.name"));
				undflowItemNames.add(rowData.get("e_fundflowitem.name"));
			}
			payeeNames.remove(null);
			payeeNames.remove("");
			payeebankNames.remove(null);
			payeebankNames.remove("");
			undflowItemNames.remove(null);
			undflowItemNames.remove("");

			Map<String, List<DynamicObject>> payeeNameAndDyMap = new HashMap<>(10);
			//判断编码或名称是否跟系统中数据一致
			if (!CasHelper.isEmpty(payeetype) && !"other".equals(payeetype)) {
				// Only enabled records are queried. Removing each number that was found leaves in
				// payeeNums just the values with no enabled match.
				DynamicObjectCollection payeeDyms = QueryServiceHelper.query(payeetype, "id, number,name", new QFilter[] { new QFilter("number", QCP.in, payeeNums), new QFilter("enable", QCP.equals, true) });
				DynamicObjectCollection payeeNameDyms = QueryServiceHelper.query(payeetype, "id, number,name", new QFilter[] { new QFilter("name", QCP.in, payeeNames), new QFilter("enable", QCP.equals, true) });
				// Grouping by name lets a name map to several records, which the duplicate-name
				// and number-name checks below rely on.
				payeeNameAndDyMap = payeeNameDyms.stream().collect(Collectors.groupingBy(dy -> dy.getString("name")));
				for (DynamicObject payeeDym : payeeDyms) {
					payeeNums.remove(payeeDym.getString("number"));
				}
				for (DynamicObject payeeNameDym : payeeNameDyms) {
					payeeNames.remove(payeeNameDym.getString("name"));
				}
			} else {
				payeeNums.clear();
				payeeNames.clear();
			}

			// Bank and fund-flow-item lookups run whatever payeetype is, against bd_bebank and
			// cas_fundflowitem, using the same find-and-remove pattern as for payees.
			DynamicObjectCollection payeebankDyms = QueryServiceHelper.query("bd_bebank", "id, number", new QFilter[] { new QFilter("number", QCP.in, payeebankNums), new QFilter("enable", QCP.equals, true) });
			DynamicObjectCollection payeebankNameDyms = QueryServiceHelper.query("bd_bebank", "id,number,name", new QFilter[] { new QFilter("name", QCP.in, payeebankNames), new QFilter("enable", QCP.equals, true) });
			Map<String, List<DynamicObject>> payeeBankNameAndDyMap = payeebankNameDyms.stream().collect(Collectors.groupingBy(dy -> dy.getString("name")));
			for (DynamicObject payeebankDym : payeebankDyms) {
				payeebankNums.remove(payeebankDym.getString("number"));
			}
			for (DynamicObject payeebankNameDym : payeebankNameDyms) {
				payeebankNames.remove(payeebankNameDym.getString("name"));
			}
			DynamicObjectCollection undflowItemDyms = QueryServiceHelper.query("cas_fundflowitem", "id, number", new QFilter[] { new QFilter("number", QCP.in, undflowItemNums), new QFilter("enable", QCP.equals, true) });
			DynamicObjectCollection undflowItemNameDyms = QueryServiceHelper.query("cas_fundflowitem", "id,number,name", new QFilter[] { new QFilter("name", QCP.in, undflowItemNames), new QFilter("enable", QCP.equals, true) });
			Map<String, List<DynamicObject>> fundFlowItemNameAndDyMap = undflowItemNameDyms.stream().collect(Collectors.groupingBy(dy -> dy.getString("name")));

			for (DynamicObject undflowItemDym : undflowItemDyms) {
				undflowItemNums.remove(undflowItemDym.getString("number"));
			}
			for (DynamicObject undflowItemNameDym : undflowItemNameDyms) {
				undflowItemNames.remove(undflowItemNameDym.getString("name"));
			}



			// The lambda below needs an effectively final reference, and payeeNameAndDyMap may
			// have been reassigned above.
			Map<String, List<DynamicObject>> finalPayeeNameAndDyMap = payeeNameAndDyMap;
			returnData.forEach(rowData -> {
				//判断填入的收款人、收款银行、资金用途name不唯一
				if (!CasHelper.isEmpty(rowData.get("payee.name")) && CasHelper.isEmpty(rowData.get("payee.number"))) {
					List<DynamicObject> payeeList = finalPayeeNameAndDyMap.get(rowData.get("payee.name"));
					if (EmptyUtil.isNoEmpty(payeeList) && payeeList.size() > 1) {
						String entryImport_04 = String.format(ResManager.loadKDString("第%s行：收款人名称不唯一，无法导入。", "EntryImport_04", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
						errorInfo.append(entryImport_04);
					}
				}

				if (!CasHelper.isEmpty(rowData.get("payeebank.name")) && CasHelper.isEmpty(rowData.get("payeebank.number"))) {
					List<DynamicObject> payeeBankList = payeeBankNameAndDyMap.get(rowData.get("payeebank.name"));
					if (EmptyUtil.isNoEmpty(payeeBankList) && payeeBankList.size() > 1) {
						String entryImport_13 = String.format(ResManager.loadKDString("第 %s 行：收款银行名称不唯一，不能用该名称导入。\n", "EntryImport_13", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
						errorInfo.append(entryImport_13);
					}
				}

				if (!CasHelper.isEmpty(rowData.get("e_fundflowitem.name")) && CasHelper.isEmpty(rowData.get("e_fundflowitem.number"))) {
					List<DynamicObject> fundFlowItemList = fundFlowItemNameAndDyMap.get(rowData.get("e_fundflowitem.name"));
					if (EmptyUtil.isNoEmpty(fundFlowItemList) && fundFlowItemList.size() > 1) {
						String entryImport_14 = String.format(ResManager.loadKDString("第 %s 行：资金用途名称不唯一，不能用该名称导入。\n", "EntryImport_14", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
						errorInfo.append(entryImport_14);
					}
				}

				//填入的收款人，收款银行，资金用途编码与名称不匹配
				if (!CasHelper.isEmpty(rowData.get("payee.number")) && !CasHelper.isEmpty(rowData.get("payee.name"))) {
					List<DynamicObject> payeeList = finalPayeeNameAndDyMap.get(rowData.get("payee.name"));
					if (EmptyUtil.isNoEmpty(payeeList)) {
						Set<String> payeeNumberSet = payeeList.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
						if (!payeeNumberSet.contains(rowData.get("payee.number"))) {
							String entryImport_05 = String.format(ResManager.loadKDString("第%s行：收款人编码与名称不匹配。", "EntryImport_05", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
							errorInfo.append(entryImport_05);
						}
					}
				}

				if (!CasHelper.isEmpty(rowData.get("payeebank.number")) && !CasHelper.isEmpty(rowData.get("payeebank.name"))) {
					List<DynamicObject> payeeBankList = payeeBankNameAndDyMap.get(rowData.get("payeebank.name"));
					if (EmptyUtil.isNoEmpty(payeeBankList)) {
						Set<String> payeeBankNumberSet = payeeBankList.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
						if (!payeeBankNumberSet.contains(rowData.get("payeebank.number"))) {
							String entryImport_06 = String.format(ResManager.loadKDString("第%s行：收款银行编码与名称不匹配。", "EntryImport_06", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
							errorInfo.append(entryImport_06);
						}
					}
				}

				if (!CasHelper.isEmpty(rowData.get("e_fundflowitem.number")) && !CasHelper.isEmpty(rowData.get("e_fundflowitem.name"))) {
					List<DynamicObject> fundFlowItemList = fundFlowItemNameAndDyMap.get(rowData.get("e_fundflowitem.name"));
					if (EmptyUtil.isNoEmpty(fundFlowItemList)) {
						Set<String> fundFlowItemNumberSet = fundFlowItemList.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
						if (!fundFlowItemNumberSet.contains(rowData.get("e_fundflowitem.number"))) {
							String entryImport_07 = String.format(ResManager.loadKDString("第%s行：资金用途编码与名称不匹配。", "EntryImport_07", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"));
							errorInfo.append(entryImport_07);
						}
					}
				}

				// A value still in a leftover set had no enabled match, so it is reported with its
				// row. One row can add several messages.
				if (payeeNums.contains(rowData.get("payee.number"))) {
					String entryImport_08 = String.format(ResManager.loadKDString("第%1$s行，收款人“%2$s”在系统中不存在或不可用。", "EntryImport_08", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("payee.number"));
					errorInfo.append(entryImport_08);
				}
				if (payeeNames.contains(rowData.get("payee.name"))) {
					String entryImport_08 = String.format(ResManager.loadKDString("第%1$s行，收款人“%2$s”在系统中不存在或不可用。", "EntryImport_08", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("payee.name"));
					errorInfo.append(entryImport_08);
				}
				if (payeebankNums.contains(rowData.get("payeebank.number"))) {
					String entryImport_10 = String.format(ResManager.loadKDString("第%1$s行，收款银行“%2$s”在系统中不存在或不可用。", "EntryImport_10", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("payeebank.number"));
					errorInfo.append(entryImport_10);
				}
				if (payeebankNames.contains(rowData.get("payeebank.name"))) {
					String entryImport_10 = String.format(ResManager.loadKDString("第%1$s行，收款银行“%2$s”在系统中不存在或不可用。", "EntryImport_10", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("payeebank.name"));
					errorInfo.append(entryImport_10);
				}
				if (undflowItemNums.contains(rowData.get("e_fundflowitem.number"))) {
					String entryImport_12 = String.format(ResManager.loadKDString("第%1$s行，资金用途“%2$s”在系统中不存在或不可用。", "EntryImport_12", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("e_fundflowitem.number"));
					errorInfo.append(entryImport_12);
				}
				if (undflowItemNames.contains(rowData.get("e_fundflowitem.name"))) {
					String entryImport_12 = String.format(ResManager.loadKDString("第%1$s行，资金用途“%2$s”在系统中不存在或不可用。", "EntryImport_12", "fi-cas-formplugin", new Object[0]), rowData.get("excelrow"), rowData.get("e_fundflowitem.name"));
					errorInfo.append(entryImport_12);
				}
			});
		} catch (KDBizException e) {
			getView().setEnable(false, "btn_upload");
			getView().showMessage(ResManager.loadKDString("文档解析有误，请检查。", "EntryImport_09", "fi-cas-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
			logger.error(e);
			return;
		} catch (Exception e) {
			getView().setEnable(false, "btn_upload");
			getView().showMessage(ResManager.loadKDString("文档解析异常。请联系管理员。", "EntryImport_11", "fi-cas-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
			logger.error("EntryImport >>> ", e);
			return;
		}

		// Any collected message blocks acceptance, and the rows are not cached.
		if (errorInfo.length() > 0) {
			getView().showMessage(ResManager.loadKDString("文档解析有误，请检查。", "EntryImport_09", "fi-cas-formplugin", new Object[0]), errorInfo.toString(), MessageTypes.Default);
			return;
		}else {
			// On success the panels swap, and the file name becomes the text after the last '/' of
			// the URL. The rows are cached as JSON for uploadData(), and confirm is enabled.
			this.getView().setVisible(true, "filepanel");
			this.getView().setVisible(false, "uploadpanel");
			this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
			this.getModel().setValue("filepath", url);
			this.getView().setEnable(true, "btn_upload");
			String rowDatas = SerializationUtils.toJsonString(returnData);
			this.getPageCache().put("rowDatas", rowDatas);
			logger.info("EntryImport >> {}",SerializationUtils.toJsonString(rowDatas));
		}
	}
}
