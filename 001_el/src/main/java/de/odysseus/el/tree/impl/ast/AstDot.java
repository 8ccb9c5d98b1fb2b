package de.odysseus.el.tree.impl.ast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.PropertyNotFoundException;

import de.odysseus.el.misc.LocalMessages;
import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A property read "prefix.property". When the prefix gives a bill entry (a collection of rows),
 * the property is read from the entry's current row: the rows a compare walks through are kept in
 * the context, under EntryContextPojo.class, one EntryContextPojo per entry (keyed by the entry's
 * expression text, as "model.entryentity"). An entry met with no current row is listed in the
 * context under AstNode.class, so the compare around it walks its rows, and the read gives null.
 */
public class AstDot extends AstProperty {
	protected final String property;

	public AstDot(AstNode base, String property, boolean lvalue) {
		this(base, property, lvalue, false);
	}

	public AstDot(AstNode base, String property, boolean lvalue, boolean ignoreReturnType) {
		super(base, lvalue, true, ignoreReturnType);
		this.property = property;
	}

	@Override
	protected String getProperty(Bindings bindings, ELContext context) throws ELException {
		return property;
	}

	@Override
	public Object eval(Bindings bindings, ELContext context) {
		Object base = prefix.eval(bindings, context);
		// A bill entry is never read directly; the property comes from its current row.
		if (base instanceof DynamicObjectCollection) {
			base = currentRow(bindings, context);
		}
		// This covers an entry with no current row too: the read gives null without calling the
		// resolver.
		if (base == null) {
			return null;
		}
		// The flag is reset first; a flag left set by an earlier resolution would hide an
		// unresolved property.
		context.setPropertyResolved(false);
		Object result = context.getELResolver().getValue(context, base, property);
		if (!context.isPropertyResolved()) {
			throw new PropertyNotFoundException(LocalMessages.get("error.property.property.notfound", property, prefix.getStructuralId(bindings)));
		}
		return result;
	}

	/** The current row of the entry the prefix gives; null, and the entry listed, when it has none. */
	private Object currentRow(Bindings bindings, ELContext context) {
		// The key is the entry's expression text, so every read of the same entry shares one row.
		String entry = prefix.getStructuralId(bindings);
		EntryContextPojo pojo = entryPojos(context).get(entry);
		if (pojo != null && pojo.getEntryItem() != null) {
			return pojo.getEntryItem();
		}
		List<String> entries = entryProps(context);
		// Each entry is listed once, however many reads of it are met.
		if (!entries.contains(entry)) {
			entries.add(entry);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<String> entryProps(ELContext context) {
		List<String> entries = (List<String>) context.getContext(AstNode.class);
		if (entries == null) {
			entries = new ArrayList<>();
			context.putContext(AstNode.class, entries);
		}
		return entries;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, EntryContextPojo> entryPojos(ELContext context) {
		Map<String, EntryContextPojo> pojos = (Map<String, EntryContextPojo>) context.getContext(EntryContextPojo.class);
		if (pojos == null) {
			pojos = new HashMap<>();
			context.putContext(EntryContextPojo.class, pojos);
		}
		return pojos;
	}

	/**
	 * With no entry given, evaluates the prefix of this read so the entries on its path that have no
	 * current row are listed in the context (the property itself is not read); returns null. With an entry (the expression text of a node on this
	 * read's path), reads that entry's rows under the current rows of the entries around it and
	 * keeps them in the context with no current row yet; returns them, or null if the text names no
	 * entry on this path.
	 */
	public EntryContextPojo markEntryAndSetContextEntryValue(Bindings bindings, ELContext context, String entry) {
		if (entry == null) {
			// Evaluating the prefix also lists the outer entries on its path that have no current
			// row.
			if (prefix.eval(bindings, context) instanceof DynamicObjectCollection) {
				currentRow(bindings, context);
			}
			return null;
		}
		AstNode node = this;
		// Walks the prefix chain outward to the node whose text is the entry. The walk stops at
		// the first node that is not a property read, which the next line checks again.
		while (node instanceof AstProperty && !entry.equals(node.getStructuralId(bindings))) {
			node = ((AstProperty) node).getPrefix();
		}
		// Evaluating that node reads through the current rows of the entries around it.
		Object rows = node != null && entry.equals(node.getStructuralId(bindings)) ? node.eval(bindings, context) : null;
		if (!(rows instanceof DynamicObjectCollection)) {
			return null;
		}
		// The new holder replaces any earlier one for this entry, so the current row starts over
		// as null.
		EntryContextPojo pojo = new EntryContextPojo();
		pojo.setEntry((DynamicObjectCollection) rows);
		entryPojos(context).put(entry, pojo);
		return pojo;
	}

	@Override
	public String toString() {
		return ". " + property;
	}

	@Override
	public void appendStructure(StringBuilder b, Bindings bindings) {
		getPrefix().appendStructure(b, bindings);
		b.append(".").append(property);
	}

	@Override
	public int getCardinality() {
		// A property read always yields exactly one value.
		return 1;
	}
}
