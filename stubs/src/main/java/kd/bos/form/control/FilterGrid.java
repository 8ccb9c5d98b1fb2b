// Stand-in for the host platform: a filter grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Object> value = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    /** What the user has put in the filter grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() { return filterCondition; }
        public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
    }

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public FilterGridState getFilterGridState() { return state; }

    /** Sets the rows shown in the grid (the host's own capital S). */
    public void SetValue(List<Object> value) { this.value = value == null ? new ArrayList<>() : new ArrayList<>(value); }
    public List<Object> getValue() { return value; }

    /** Sets the filter shown in the grid. */
    public void SetValue(FilterCondition condition) { state.setFilterCondition(condition); }
}
