/*
 * Writes a list of row maps into a new sheet of a streaming POI workbook, then turns a finished
 * workbook into a download URL through the temp-file cache. createExcelFile puts the titles in row
 * 0 and one map per following row. It picks each cell's value type and style from the Java type of
 * the value, the sheet name, the column title and the row's amount precision, while tracking the
 * widest content per column. Column widths are set only after all rows are written, capped at
 * maxLength characters. writeFile serializes whatever the workbook holds, so it belongs after the
 * sheets are filled.
 */
package kd.fi.cas.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CreateExcelUtil {

	private static final Log logger = LogFactory.getLog(CreateExcelUtil.class);
	/**
	 * Width cap in characters; a column whose widest cell needs more than 50 characters is set to
	 * 50 * 256 = 12800 width units instead.
	 */
	private final static int maxLength = 50;// 单元格内容长度超过该值时以预设值显示

	/**
	 * 生成 excel 并写入 SXSSFWorkbook 对象
	 * 
	 * @param wb           poi工作簿对象引用
	 * @param exportTitle  字段中文名
	 * @param exportEntity 导出数据
	 * @param sheetName    excel 页名
	 */
	@SdkDeprecated
	public static void createExcelFile(SXSSFWorkbook wb, String sheetName, String[] exportTitle, List<Map<String, Object>> exportEntity) {
		// A null workbook or an empty title array writes nothing; exportEntity is not checked, so
		// an empty list yields a sheet with only the title row.
		if (wb == null || exportTitle.length == 0)
			return ;

		// Index of the next data row; it starts at 1 because row 0 holds the titles.
		int count = 1;
		String title;
		// Estimated content width in characters for the current cell, reset to 8 for each cell so
		// empty or unmatched values still count as 8.
		int curLength = 8;// 列宽

		StringBuilder amountAccuracy = new StringBuilder();
		// Scratch text whose length approximates how wide a formatted amount will be; it is never
		// written to a cell.
		StringBuilder tempString = new StringBuilder();
		// 黄底样式：styleYellow 四位小数，styleRed 两位小数
		CellStyle styleYellow = wb.createCellStyle();
		CellStyle styleRed = wb.createCellStyle();
		styleYellow.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		styleYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleYellow.setAlignment(HorizontalAlignment.RIGHT);
		// One DataFormat serves all the decimal styles; getFormat returns the index of a pattern,
		// registering it on first use.
		DataFormat decimalDataFormat = wb.createDataFormat();
		styleYellow.setDataFormat(decimalDataFormat.getFormat("#,##0.0000")); // 设置为小数格式
		styleRed.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		styleRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleRed.setAlignment(HorizontalAlignment.RIGHT);
		styleRed.setDataFormat(decimalDataFormat.getFormat("#,##0.00")); // 设置为小数格式

		CellStyle dateStyle = wb.createCellStyle();
		DataFormat createDataFormat = wb.createDataFormat();
		// 设置短日期格式
		dateStyle.setDataFormat(createDataFormat.getFormat("yyyy/MM/dd"));
		
		// Same patterns as styleYellow and styleRed but without the fill, used for amounts that
		// need no highlight.
		CellStyle fourDecimalStyle = wb.createCellStyle();
		fourDecimalStyle.setAlignment(HorizontalAlignment.RIGHT);
		fourDecimalStyle.setDataFormat(decimalDataFormat.getFormat("#,##0.0000"));

		CellStyle twoDecimalStyle = wb.createCellStyle();
		twoDecimalStyle.setAlignment(HorizontalAlignment.RIGHT);
		twoDecimalStyle.setDataFormat(decimalDataFormat.getFormat("#,##0.00"));
		
		SXSSFSheet sheet;
		
		// Java 内存加载 excel 【创建 Excel 工作表】 Sheet
		if (StringUtils.isNotEmpty(sheetName)) {
			sheet = wb.createSheet(sheetName);
		} else {
			sheet = wb.createSheet("sheet1");
		}

		// Java 内存加载 excel 【创建 Excel 行】 Row
		SXSSFRow createRow = sheet.createRow(0);
		// One entry per title, in POI width units (1/256 of a character); the title sets the
		// starting minimum, and data cells can only widen it.
		List<Integer> columnLength = new ArrayList<Integer>();

		// 遍历表头字段
		for (int i = 0; i < exportTitle.length; ++i) {
			// 循环列并设置表头标题
			SXSSFCell createCell = createRow.createCell(i);
			title = exportTitle[i];
			createCell.setCellValue(title);
			try {
				// getCellLength counts GBK bytes plus 2, so "差异" gives 4 + 2 = 6 characters, i.e.
				// 1536 units; if GBK were unavailable the column falls back to 12 characters.
				columnLength.add(getCellLength(title) * 256);// 记录表头字段长度
			} catch (UnsupportedEncodingException e) {
				logger.error(e);
				columnLength.add(12 * 256);
			}
		}

		// 遍历填充数据
		for (Map<String, Object> dynObj : exportEntity) {
			// Defaults to 4 decimals for each row; any other value read below selects the
			// two-decimal styles.
			int amtprecision = 4; // 单位汇率金额精度
			createRow = sheet.createRow(count);
			int headCount = 0;
			String cellValue = "";// 单元格内需要设置的内容

			// 取出并移除导出数据中的金额精度字段
			Object amtPrecision = dynObj.remove("amtprecision");
			// isNoEmpty(Object) treats null, blank strings and numeric zero as empty, so a missing
			// or zero precision keeps the default 4. The entry is removed from the caller's map
			// either way, so it never becomes a column. A non-numeric value makes parseInt throw
			// outside the try block, ending the whole export.
			if (EmptyUtil.isNoEmpty(amtPrecision)) {
				amtprecision = Integer.parseInt(amtPrecision.toString());
			}

			// Snapshot taken after the removal so positions line up with columns: entry i goes to
			// column i and is compared with exportTitle[i]. The map's iteration order must
			// therefore follow the title order, and no map may hold more entries than there are
			// titles, since the width update after the try block indexes columnLength by entry
			// position.
			List<Map.Entry<String, Object>> indexedList = new ArrayList<>(dynObj.entrySet());

			// 遍历业务数据，填充单元格
			for (int i = 0; i < dynObj.size(); ++i) {
				amountAccuracy = new StringBuilder();
				amountAccuracy.append("0.");

				// 获取业务数据
				Object fieldValue = indexedList.get(i).getValue();
				SXSSFCell createCell = createRow.createCell(i);
				curLength = 8; // 8 个字符， 默认  单元格宽度

				try {
					// Null leaves an empty cell that still counts as 8 characters wide.
					if (fieldValue == null) {

					} else if (fieldValue instanceof String) {
						// 如果是字符串类型
						cellValue = fieldValue.toString();
						createCell.setCellValue(cellValue);
						curLength = getCellLength(cellValue);
					} else if (fieldValue instanceof BigDecimal) {

						cellValue = fieldValue.toString();
						tempString = new StringBuilder();
						// 已对账结果页跳过零值金额单元格
						if (StringUtils.equals(sheetName, ResManager.loadKDString("已对账结果", "CreateExcelUtil_0", "fi-cas-common", new Object[0])) && ((BigDecimal) fieldValue).compareTo(BigDecimal.ZERO) == 0) {
							// On the reconciled-results sheet a zero amount leaves the cell empty;
							// continue also skips the width update below, so such cells never
							// widen the column.
							continue;
						}
						else {
							// When the row has neither a currency nor a currency.name value,
							// amounts are always shown with two decimals.
							if (dynObj.get("currency") == null && dynObj.get("currency.name") == null) {
								// A nonzero amount in the difference column of the balance
								// adjustment sheet gets the yellow-filled styleRed; any other
								// amount, including a zero difference, gets the plain two-decimal
								// style.
								if (StringUtils.equals(sheetName, ResManager.loadKDString("余额调节表", "CreateExcelUtil_2", "fi-cas-common", new Object[0])) && StringUtils.equals(exportTitle[i], ResManager.loadKDString("差异", "CreateExcelUtil_3", "fi-cas-common", new Object[0]))
									&& ((BigDecimal) fieldValue).compareTo(BigDecimal.ZERO) != 0) {
									createCell.setCellStyle(styleRed);
								} else {
									createCell.setCellStyle(twoDecimalStyle);
								}
								tempString.append("00");
							} else { // 带币别的金额：按精度选择四位或两位小数
								// With a currency, the same difference check picks a filled style
								// and the row's precision picks four or two decimals: precision 4
								// with a nonzero difference gives styleYellow, precision 2 gives
								// styleRed.
								if (StringUtils.equals(sheetName, ResManager.loadKDString("余额调节表", "CreateExcelUtil_2", "fi-cas-common", new Object[0])) && StringUtils.equals(exportTitle[i], ResManager.loadKDString("差异", "CreateExcelUtil_3", "fi-cas-common", new Object[0]))
									&& ((BigDecimal) fieldValue).compareTo(BigDecimal.ZERO) != 0) {
									if(amtprecision==4) {
										createCell.setCellStyle(styleYellow);
									}else {
										createCell.setCellStyle(styleRed);
									}
								} else {
									if (amtprecision == 4) {
										createCell.setCellStyle(fourDecimalStyle);
									} else {
										createCell.setCellStyle(twoDecimalStyle);
									}
								}
								tempString.append("0000");
							}
							
							BigDecimal tempAmount = ((BigDecimal) fieldValue);
							createCell.setCellValue(tempAmount.doubleValue());
							// The width estimate is the padding, the integer part and six extra
							// zeros. For 1234.5 with a currency, "0000" + "1234" + "000000" is 14
							// characters, plus 2 from getCellLength gives 16; without a currency
							// the "00" padding gives 14.
							tempString.append(tempAmount.intValue());
							tempString.append("000000");
							curLength = getCellLength(tempString.toString());
						}
					} else if (fieldValue instanceof Date) {
						// 如果是日期格式
						Date date = (Date) fieldValue;
						createCell.setCellValue(date);
						createCell.setCellStyle(dateStyle);
						// Fixed width for the yyyy/MM/dd pattern.
						curLength = 12;
					} else if (fieldValue instanceof Boolean) {
						boolean checked = (Boolean) fieldValue;
						// Only true writes a check mark; false leaves the cell empty at the
						// default width.
						if (checked) {
							createCell.setCellValue("√");
						}
					} else if (fieldValue instanceof OrmLocaleValue) {
						cellValue = ((OrmLocaleValue) fieldValue).getLocaleValue();
						createCell.setCellValue(cellValue);
						curLength = getCellLength(cellValue);
					}
				} catch (UnsupportedEncodingException e) {
					logger.error(e);
				} catch (Exception e2) {
					logger.error(e2);
				}

				// java内存加载excel 【处理列宽相关代码】
				columnLength.set(i, Math.max(columnLength.get(i), curLength * 256));
			}
			count++;
		}

		// java 内存加载 excel 【处理列宽相关代码】
		for (int i = 0; i < exportTitle.length; i++) {
			// Stored units are turned back into characters for the cap test: 60 characters (15360
			// units) exceeds 50 and becomes 12800, while 30 characters keeps 7680.
			int length = columnLength.get(i) / 256;
			if (length > maxLength) {
				sheet.setColumnWidth(i, 256 * maxLength);
			} else {
				sheet.setColumnWidth(i, columnLength.get(i));
			}
		}
	}

	public static int getCellLength(String str) throws UnsupportedEncodingException {
		// GBK uses one byte per ASCII character and two per Chinese character, so "abc" gives 5
		// and "金额" gives 6; the extra 2 is padding.
		return str.getBytes("GBK").length + 2;

	}

	/**
	 * 写入临时文件缓存并返回下载地址
	 */
	@SdkDeprecated
	public static String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		try {
			baos = new ByteArrayOutputStream();
			// The whole workbook is written to memory first, so the byte array holds the complete
			// file before it is handed to the cache.
			wb.write(baos);
			baos.flush();
			bais = new ByteArrayInputStream(baos.toByteArray());
			// The form name becomes the cached file's name; the method returns the string produced
			// by saveAsUrl.
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(formName, bais, 10000);
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (bais != null) {
				bais.close();
			}
		}
	}

	public static String getTempFilename(String formName) {
		// Produces formName-<17-digit timestamp>-<user name>.xlsx, with the user name taken from
		// the current RequestContext; hh in the pattern is the 12-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		String currDateTime = dateFormat.format(new Date());
		String userName = RequestContext.get().getUserName();
		return formName + "-" + currDateTime + "-" + userName + ".xlsx";
	}

	@SdkDeprecated
	public static String getTempFilename1(String formName) {
		// Yields formName_yyyyMMddHHmmss.xlsx on a 24-hour clock and without the user name, so two
		// calls for the same form within one second give the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String currDateTime = dateFormat.format(new Date());
		return formName + "_" + currDateTime + ".xlsx";
	}

}
