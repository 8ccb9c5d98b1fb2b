package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

/**
 * Helpers shared by the workflow form plug-ins.
 */
public class PluginUtil {

	/** The longest date range a log list may be queried over. */
	private static final long MAX_QUERY_DAYS = 92L;

	private PluginUtil() {
	}

	/**
	 * Whether the list filters keep the date field within three months. A range open on either
	 * side is not checked.
	 */
	public static boolean check(List<QFilter> filters, String field) {
		Date from = null;
		Date to = null;
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			// field must not be null. Filters on other fields, or with non-date values, are
			// ignored.
			if (field.equalsIgnoreCase(f.getProperty()) && f.getValue() instanceof Date) {
				// Operators starting with ">" (such as ">" or ">=") set the start, and those
				// starting with "<" set the end. A later filter on the same side replaces an
				// earlier one.
				if (f.getCP().startsWith(">")) {
					from = (Date) f.getValue();
				} else if (f.getCP().startsWith("<")) {
					to = (Date) f.getValue();
				}
			}
		}
		if (from == null || to == null) {
			return true;
		}
		// 92 days is 92 × 86,400,000 = 7,948,800,000 ms. A range of exactly 92 days passes; one
		// millisecond more fails.
		return to.getTime() - from.getTime() <= MAX_QUERY_DAYS * 24L * 3600L * 1000L;
	}

	/** Whether the whole value matches the regular expression. */
	public static boolean matchPattern(String regex, String value) {
		// The regex is compiled on every call. A null value gives false.
		return value != null && Pattern.matches(regex, value);
	}

	/** Fills a drop-down with the items, given as caption to value, in order. */
	public static void setComboForControl(Map<String, Object> items, ComboEdit combo) {
		if (combo == null || items == null) {
			return;
		}
		List<ComboItem> comboItems = new ArrayList<>(items.size());
		for (Map.Entry<String, Object> e : items.entrySet()) {
			// Keys become captions and values become their text, with null staying null. The items
			// appear in the map's iteration order, so a fixed order needs an ordered map.
			comboItems.add(new ComboItem(new LocaleString(e.getKey()), e.getValue() == null ? null : e.getValue().toString()));
		}
		combo.setComboItems(comboItems);
	}

	/**
	 * Hides a control (the exit button) when the page is shown in a tab or a container, where the
	 * page is left by its tab and not by the button.
	 */
	public static void setControlInvisible(IFormView view, String key) {
		ShowType showType = view.getFormShowParameter().getOpenStyle().getShowType();
		boolean inTab = showType == ShowType.MainNewTabPage || showType == ShowType.NewTabPage
				|| showType == ShowType.InContainer;
		view.setVisible(!inTab, key);
	}
}
