/*
 * Builds multilingual values and SQL for message data, and converts dates into the current user's
 * time zone and display pattern. Prompt-word lookups for simplified Chinese, traditional Chinese
 * and US English are wrapped into one ILocaleString, and each lookup falls back to the source text
 * when it fails. getGeneralLangSQL reads entity metadata to decide whether a column needs a
 * fallback from the multilingual table to the master table. parseToUserZoneDate first shifts a
 * date through getUserZoneDate and then trims it to the user's date or time pattern, which
 * getUserDateFormat looks up for the request's current user.
 */
package kd.bos.message.mutilLange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateFormatUtils;

/**
 * <h1>提示字转成多语言类</h1>
 */
public class MessageMultilangageUtils {

	/**
	 * <h1>获取多语言String（默认多语言+获取提示字）</h1>
	 * 
	 * @param srcTran 源语言
	 * @param resId
	 * @param projectNum 项目代码
	 * @return
	 */
	public static ILocaleString getPromptWordLocaleString(String srcTran, String resId, String projectNum) {
		// Three separate cache lookups, one per locale key. A locale whose lookup throws gets
		// srcTran, so the result always has all three keys filled.
		String zhValue = getPromptWord(srcTran, resId, Locale.SIMPLIFIED_CHINESE.toString(), projectNum);
		String twValue = getPromptWord(srcTran, resId, Locale.TRADITIONAL_CHINESE.toString(), projectNum);
		String enValue = getPromptWord(srcTran, resId, Locale.US.toString(), projectNum);
		return getMultiLangValue(zhValue, twValue, enValue);
	}

	/**
	 * <h1>获取提示字</h1>
	 * 
	 * @param srcTran 源文本
	 * @param resId
	 * @param language
	 * @param projectNum
	 * @return
	 */
	public static String getPromptWord(String srcTran, String resId, String language, String projectNum) {
		// A new cache helper is built on each call. Any exception, not only a missing entry,
		// yields the untranslated source text instead of propagating.
		try {
			PromptWordCacheNew message = new PromptWordCacheNew();
			return message.getPromptWord(srcTran, resId, language, projectNum);
		} catch (Exception e) {
			return srcTran;
		}
	}

	/**
	 * <h1>包装ILocaleString</h1>
	 * 
	 * @param zhValue
	 * @param twValue
	 * @param enValue
	 * @return
	 */
	public static ILocaleString getMultiLangValue(String zhValue, String twValue, String enValue) {
		// Only these three locale keys are written; any other language is absent from the result.
		ILocaleString result = new LocaleString();
		result.put(Locale.SIMPLIFIED_CHINESE.toString(), zhValue);
		result.put(Locale.TRADITIONAL_CHINESE.toString(), twValue);
		result.put(Locale.US.toString(), enValue);
		return result;
	}

	/**
	 * <h1>多语言状态时 拼接多语言</h1>
	 * 
	 * @param entityNumber 主实体编码
	 * @param masterTableAlias 主表别名
	 * @param multiLangTableAlias 多语言表别名
	 * @param fieldName
	 * @param fieldNameAlias
	 * @return
	 */
	public static String getGeneralLangSQL(String entityNumber, String masterTableAlias, String multiLangTableAlias,
			String fieldName, String fieldNameAlias, String propertyName) {
		StringBuilder sql = new StringBuilder();
		String masterTableSQL = masterTableAlias + "." + fieldName;
		String multiLangTableSQL = multiLangTableAlias + "." + fieldName;

		// propertyName, not fieldName, picks the metadata property. If the entity has no such
		// property, the instanceof test below is false and the plain column form is used.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicProperty property = entityType.getProperty(propertyName);
		if (property instanceof MuliLangTextProp && !property.isDbIgnore()) {// 如果是多语言字段,则走case-when
			// Blank, single-space and null translations all fall back to the master column. For
			// example, aliases a and b with field fname and alias name give "case when b.fname is
			// null then a.fname when b.fname = ' ' then a.fname when b.fname = '' then a.fname
			// else b.fname end name".
			sql.append("case when ").append(multiLangTableSQL).append(" is null then ").append(masterTableSQL);
			sql.append(" when ").append(multiLangTableSQL).append(" = ' ' then ").append(masterTableSQL);
			sql.append(" when ").append(multiLangTableSQL).append(" = '' then ").append(masterTableSQL);
			sql.append(" else ").append(multiLangTableSQL).append(" end ").append(fieldNameAlias);
			return sql.toString();
		}

		// Properties that are not multilingual, or are ignored by the database, read straight from
		// the multilingual alias, e.g. "b.fname name".
		return sql.append(multiLangTableSQL).append(" ").append(fieldNameAlias).toString();
	}

	/**
	 * <h1>Date 转户所在时区时间</h1>
	 * 
	 * @param date
	 * @param onlyDate
	 * @return
	 */
	public static Date parseToUserZoneDate(Date date, boolean onlyDate) {
		if (date == null)
			return null;
		try {
			Date dateParse = getUserZoneDate(date);
			// onlyDate picks the user's date pattern, otherwise the time pattern. With no pattern
			// for the user, the input date is returned unchanged rather than the shifted one.
			SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
			if (simpleDateFormat == null)
				return date;
			// Formatting and reparsing with the same pattern drops any field the pattern does not
			// show; with a date-only pattern, the time of day is lost.
			String dateFormatString = simpleDateFormat.format(dateParse);
			return simpleDateFormat.parse(dateFormatString);
		} catch (ParseException e) {
			throw new KDBizException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("日期时间格式错误，转化失败！原因：",
							"MessageMultilangageUtils_1", "bos-message-common", new Object[0])
							+ e.getMessage() });
		}
	}

	/**
	 * <h1>date 转 用户时区 date</h1>
	 * 
	 * @param date
	 * @return
	 */
	public static Date getUserZoneDate(Date date) {
		if (date == null)
			return null;
		try {
			// The date is rendered with the user-zone format and the text is reparsed with the
			// system-zone format, so the wall-clock fields of the first are read again under the
			// second. If either format is missing, the original date is returned.
			DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
			if (userZoneDateFormat == null)
				return date;
			String dateString = userZoneDateFormat.format(date);
			DateFormat systemTimeZoneDateFormat = KDDateFormatUtils.getSystemTimeZoneDateFormat();
			if (systemTimeZoneDateFormat == null)
				return date;
			return systemTimeZoneDateFormat.parse(dateString);
		} catch (ParseException e) {
			throw new KDBizException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("日期时间格式错误，转化失败！原因：",
							"MessageMultilangageUtils_1", "bos-message-common", new Object[0])
							+ e.getMessage() });
		}
	}

	/**
	 * true selects FormatTypes.Date and false FormatTypes.Time. Null is returned when the user has
	 * no format object or the factory has no format of that type. The result is cast to
	 * SimpleDateFormat, so another IFormat result type would fail here.
	 */
	private static SimpleDateFormat getUserDateFormat(boolean date) {
		FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
		if (formatObject != null) {
			IFormat format = FormatFactory.get(date ? FormatTypes.Date : FormatTypes.Time);
			if (format != null)
				return (SimpleDateFormat) format.getFormat(formatObject);
		}
		return null;
	}

	/**
	 * 获取当前用户
	 * 
	 * @return
	 */
	public static Long getCurrentUser() {
		// The user id comes from the request context bound to the current thread and is boxed to
		// Long.
		return Long.valueOf(RequestContext.get().getUserId());
	}
	
	/**
	 * 从orm ILocaleString转为dynamicobject获取多语言格式
	 * 
	 * @param  ormLocaleData orm获取的数据
	 * 
	 * @return
	 */
	public static LocaleString swithLocaleStringFromOrm(ILocaleString ormLocaleData) {
		// Copies every locale entry into a new LocaleString through setItem, so the returned
		// object is independent of the ORM instance.
		LocaleString data = new LocaleString();
		Set<Map.Entry<String, String>> entrySet =  ormLocaleData.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			data.setItem(entry.getKey(), entry.getValue());
		}
		return data;
	}
}
