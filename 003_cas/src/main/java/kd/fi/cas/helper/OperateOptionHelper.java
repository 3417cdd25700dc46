/*
 * Carries warning messages through an OperateOption as a JSON array string stored under
 * WARNING_MESSAGE_LIST, and shortens an OperationResult's error messages into text.
 * attachWarningMessageToOption parses the stored array, appends one message and writes it back, so
 * repeated calls build the list in order; getWarningMessageFromOption returns the first element of
 * that same array. handleMultiErrorMsg falls back to the result's own message when there are no
 * error or validation entries, and extractResultErrorMessage does so when the joined messages are
 * empty.
 */
package kd.fi.cas.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class OperateOptionHelper {
	private static final Log log = LogFactory.getLog(OperateOptionHelper.class);
	/**
	 * 用于在operateOption传输提示消息的key
	 */
	public static final String WARNING_MESSAGE_LIST="warning_message_list";
	
	/**
	 * The limit is 200 characters, and handleMultiErrorMsg truncates to it.
	 */
	public static final int MAXERRORMESSAGELENGTH = 200;

	/**
	 * attachWarningMessageToOption
	 * 
	 *  方法描述：附加提示消息内容到过程控制选项中。
	 * <p>在OperateOption中使用OperateOptionHelper.WARNING_MESSAGE_LIST作为key，使用json数组表示消息列表。
	 */
	public static void attachWarningMessageToOption(OperateOption operateOption,String warningMessage) {

		// A null option makes this a no-op, and the message is discarded.
		if(operateOption==null) {
			return ;
		}
		String fromWarnningMessageListJsonStr=operateOption.getVariableValue(WARNING_MESSAGE_LIST,"");
		ArrayList<String> warnningMessageList=null;
		if(StringUtils.isNotEmpty(fromWarnningMessageListJsonStr)) {
			//获取已有告警信息
			try {
				// If parsing throws or yields null, a fresh list replaces it. Any earlier messages
				// are then dropped, and only the new one is written back.
				warnningMessageList=JSONUtils.cast(operateOption.getVariableValue(WARNING_MESSAGE_LIST), ArrayList.class);
			} catch (IOException e) {
				log.error("An error is occurred when JSONUtils.cast is called",e);			
			}
			if(warnningMessageList==null) {//从OperateOption转换的列表不成功，不太可能
				warnningMessageList=new ArrayList<>(2);
			}
		}else {
			warnningMessageList=new ArrayList<>(2);
		}
		//在末尾添加新告警
		warnningMessageList.add(warningMessage);
		//更新旧告警
		try {
			// If serialization fails, the error is only logged and the option keeps its previous
			// value without the new message.
			String toWarnningMessageListJsonStr =null;
			toWarnningMessageListJsonStr=JSONUtils.toString(warnningMessageList);
			operateOption.setVariableValue(WARNING_MESSAGE_LIST, toWarnningMessageListJsonStr);
		} catch (IOException e) {
			log.error("An error is occurred when JSONUtils.toString is called",e);	
		}
	}
	/**
	 * getWarningMessageFromOption
	 * 
	  * 方法描述：获取提示消息。
	  * <p>如果没有，返回空字符串。
	  * <p>如果有多条，返回第一条。
	 * @param operateOption
	 * @return
	 */
	public static String getWarningMessageFromOption(OperateOption operateOption) {
		
		String resultMessage="";
		
		if(operateOption==null) {
			return resultMessage;
		}
		String fromWarnningMessageListJsonStr=operateOption.getVariableValue(WARNING_MESSAGE_LIST,"");
		ArrayList<String> warnningMessageList=null;
		// Example: a stored value of ["a","b"] returns "a". An absent or empty value, or one whose
		// parse throws IOException, returns "".
		if(StringUtils.isNotEmpty(fromWarnningMessageListJsonStr)) {
			//获取已有告警信息
			try {
				warnningMessageList=JSONUtils.cast(operateOption.getVariableValue(WARNING_MESSAGE_LIST), ArrayList.class);
				if(warnningMessageList.size()>0) {
					resultMessage=warnningMessageList.get(0);
				}
			} catch (IOException e) {
				log.error("An error is occurred when JSONUtils.cast is called",e);			
			}
		}
		return resultMessage;
	}
	
	/**
	 * handleMultiErrorMsg
	 * 
	 * 方法描述：截取操作结果的错误消息
	 * 
	 * @param operationResult
	 * @return
	 */
	public static String handleMultiErrorMsg(OperationResult operationResult) {
		// 需要把相同的错误内容去掉
		Set<String> stringSet = new HashSet<>();
		// 将操作结果中的错误消息取出
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();		
		// 如果有错误消息
		if(errorInfos.size()>0) {
			// 循环错误消息
			for (IOperateInfo errorInfo : errorInfos) {
				// Example: "Bill 001：amount：invalid" is stored as "amount：invalid". A message with
				// no full-width colon, or only a trailing one such as "abc：" (split drops the
				// trailing empty part), is kept whole.
				String message = errorInfo.getMessage();
				// 以中文冒号为分隔符
				String[] strings = message.split("：");
				if (strings.length == 1) {
					stringSet.add(message);
				} else {
					// 去掉第一个冒号前的前缀，其余部分重新合并
					stringSet.add(String.join("：", Arrays.copyOfRange(strings, 1, strings.length)));
				}
			}
		}else {
			// 取操作结果的消息
			stringSet.add(operationResult.getMessage());
		}
		// Only one non-empty message is kept. The loop stops at the first one in HashSet iteration
		// order, which need not match the order of errorInfos.
		StringBuilder buf = new StringBuilder();
		for (String str : stringSet) {
			if (StringUtils.isNotEmpty(str)) {
				buf.append(str);
				break;
			}
		}
		// Runs of two or more ideographic full stops collapse into one, so "失败。。" becomes "失败。".
		String result = buf.toString().replaceAll("。{2,}", "。");
		
		if(result.length()>MAXERRORMESSAGELENGTH) {// 如果读取的错误信息太长，则只取第一行
			String[] messages=result.split("\n");
			result=messages[0];
		}
		if(result.length()>MAXERRORMESSAGELENGTH) {// 如果按行分割之后仍然太长，则简单截断
			result=result.substring(0,MAXERRORMESSAGELENGTH);
		}
		return result;
	}

	//提取操作错误消息
	public static String extractResultErrorMessage(OperationResult opResult){
	   List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
	   StringBuilder stringBuilder = new StringBuilder();
	   // All messages are joined with no separator and no length limit. The result's own message
	   // is used only when this join is empty.
	   for (IOperateInfo info : opInfoList){
		   stringBuilder.append(info.getMessage());
	   }
	   if(kd.bos.dataentity.utils.StringUtils.isEmpty(stringBuilder.toString())){
		   stringBuilder.append(opResult.getMessage());
       }
	   return stringBuilder.toString();
    }
}
