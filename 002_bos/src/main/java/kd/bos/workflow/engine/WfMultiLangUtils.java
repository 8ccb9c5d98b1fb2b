/*
 * Helpers for multi-language text: a column fragment for queries, per-language joining and
 * formatting of ILocaleString values, and a user's default language. The two text helpers walk
 * every language that WfUtils.getSupportLangs returns and build a new LocaleString, leaving the
 * inputs unchanged.
 */
package kd.bos.workflow.engine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多语言工具：多语言字段的查询 SQL 片段、多语言文本的拼接与格式化、用户的默认语言。
 */
public class WfMultiLangUtils {

	private WfMultiLangUtils() {
	}

	/**
	 * 多语言字段的查询片段：多语言字段存在多语言表中，取多语言表别名下的列，并以 alias 为结果列名。
	 * 调用方连接多语言表时按当前语言过滤。
	 *
	 * @param entityNumber 实体编码
	 * @param masterTableAlias 主表别名
	 * @param multiLangTableAlias 多语言表别名
	 * @param column 字段的列名
	 * @param alias 结果列名
	 * @param property 字段的属性名
	 */
	public static String getGeneralLangSQL(String entityNumber, String masterTableAlias, String multiLangTableAlias,
			String column, String alias, String property) {
		// Only the multi-language alias, column and alias are used, so ("tl", "fname", "name")
		// gives "tl.fname name".
		return String.format("%s.%s %s", multiLangTableAlias, column, alias);
	}

	/**
	 * 逐个语言以 separator 连接两段文本；一段为空时只取另一段。
	 */
	public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String separator) {
		LocaleString ret = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			String key = lang.toString();
			String a = first == null ? null : first.getItem(key);
			String b = second == null ? null : second.getItem(key);
			// The separator appears only when both parts are non-empty: zh_CN "A" and "B" with "-"
			// give "A-B", an empty first gives "B", and two nulls give "".
			if (WfUtils.isEmptyString(a)) {
				ret.setItem(key, b == null ? "" : b);
			} else if (WfUtils.isEmptyString(b)) {
				ret.setItem(key, a);
			} else {
				ret.setItem(key, a + separator + b);
			}
		}
		return ret;
	}

	/**
	 * 逐个语言把 args 的文本填入 pattern 的 %s。
	 */
	public static ILocaleString replaceILocaleString(ILocaleString pattern, ILocaleString... args) {
		LocaleString ret = new LocaleString();
		if (pattern == null) {
			return ret;
		}
		for (Lang lang : WfUtils.getSupportLangs()) {
			String key = lang.toString();
			String text = pattern.getItem(key);
			// Languages without a pattern text are skipped, so the result has no item for them.
			if (text == null) {
				continue;
			}
			Object[] values = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < values.length; i++) {
				String value = args[i] == null ? null : args[i].getItem(key);
				// A missing argument text becomes "", keeping the argument count fixed: pattern
				// "%s-%s" with texts "x" and null gives "x-".
				values[i] = value == null ? "" : value;
			}
			// String.format throws if the pattern holds more %s than there are arguments.
			ret.setItem(key, String.format(text, values));
		}
		return ret;
	}

	/**
	 * 用户的默认语言：用户资料中设定的语言，没有时为当前请求的语言。
	 */
	public static String getUserDefaultLang(Long userId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("bos_user");
		// The user row is queried only when an id is given and the user entity has a lang
		// property.
		if (userId != null && type != null && type.findProperty("lang") != null) {
			DynamicObject user = QueryServiceHelper.queryOne("bos_user", "lang", new QFilter[] { new QFilter("id", "=", userId) });
			// A stored language that Lang.from does not recognise falls through to the request
			// language.
			if (user != null && Lang.from(user.getString("lang")) != null) {
				return Lang.from(user.getString("lang")).toString();
			}
		}
		Lang lang = RequestContext.get().getLang();
		// With no request language either, Lang.defaultLang is used.
		return (lang == null ? Lang.defaultLang() : lang).toString();
	}
}
