/*
 * Keeps, for each extended property id, a name and an optional chosen filter value, plus the order
 * in which properties were added. addProperty must come first for an id, since every later lookup
 * dereferences the map entry and throws NullPointerException for an unknown id. Chosen values are
 * reported through caller-supplied, index-aligned id and value lists, and they round-trip through
 * a Bundle via saveState and restorePropertyFromSavedState.
 */
package com.Sydavio.Core.CommonUi;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ExtendedPropertyFilter
{
    public static class PropertyFilterStatus
    {
        public long PropertyId;
        public String PropertyName;
        public String ChosenPropertyValue;

        public boolean isSet()
        {
            return (ChosenPropertyValue != null);
        }

        public void clearFilter()
        {
            ChosenPropertyValue = null;
        }
    }

    private HashMap<Long, PropertyFilterStatus> _filterStatuses = new HashMap<Long, PropertyFilterStatus>();
    /**
     * Keeps the insertion order, which the map lacks. Adding an id twice replaces its status but
     * lists the id twice here.
     */
    private ArrayList<Long> _extendedPropertyOrder = new ArrayList<Long>();

    public void addProperty(long id, String name)
    {
        PropertyFilterStatus status = new PropertyFilterStatus();
        status.PropertyId = id;
        status.PropertyName = name;

        _filterStatuses.put(id, status);
        _extendedPropertyOrder.add(id);
    }

    public String restorePropertyFromSavedState(Bundle state, long id)
    {
        String stateKey = createExtendedPropertyFilterStateKey(id);
        // A missing key means the value was unset when saved, so the status is left as it is and
        // null is returned.
        if (state.containsKey(stateKey))
        {
            String value = state.getString(stateKey);
            _filterStatuses.get(id).ChosenPropertyValue = value;
            return value;
        }

        return null;
    }

    public void saveState(Bundle state)
    {
        Collection<PropertyFilterStatus> allStatuses = _filterStatuses.values();
        for (PropertyFilterStatus status : allStatuses)
        {
            // Only set values are written, so cleared properties leave no key, which
            // restorePropertyFromSavedState reads as unset.
            if (status.isSet()) state.putString(createExtendedPropertyFilterStateKey(status.PropertyId), status.ChosenPropertyValue);
        }

    }

    public void getActiveFilters(ArrayList<Long> propertyIds, ArrayList<String> values)
    {
        // Follows HashMap iteration order, not the order in which properties were added.
        Collection<PropertyFilterStatus> allStatuses = _filterStatuses.values();
        for (PropertyFilterStatus status : allStatuses)
        {
            if (status.isSet())
            {
                propertyIds.add(status.PropertyId);
                values.add(status.ChosenPropertyValue);
            }
        }
    }

    public String getPropertyName(long id)
    {
        return _filterStatuses.get(id).PropertyName;
    }

    public void setChosenPropertyValue(long id, String value)
    {
        _filterStatuses.get(id).ChosenPropertyValue = value;
    }

    public void clear(long id)
    {
        _filterStatuses.get(id).clearFilter();
    }

    public PropertyFilterStatus getPropertyStatus(long id)
    {
        return _filterStatuses.get(id);
    }

    /**
     * Collects every set property other than id, in the order added. For example, with id 2 among
     * properties 1, 2 and 3, all set, it yields 1 and 3.
     */
    public void getHigherLevelProperties(long id, ArrayList<Long> propertyIds, ArrayList<String> values)
    {
        int index = 0;
        while (index < _extendedPropertyOrder.size())
        {
            long currId = _extendedPropertyOrder.get(index);
            if (currId != id)
            {
                PropertyFilterStatus currStatus = _filterStatuses.get(currId);
                if (currStatus.isSet())
                {
                    propertyIds.add(currId);
                    values.add(currStatus.ChosenPropertyValue);
                }
            }

            index++;
        }

    }

    private String createExtendedPropertyFilterStateKey(long propertyId)
    {
        // Id 42 gives the key EXTENDED_PROPERTY_FILTER_42.
        return String.format("EXTENDED_PROPERTY_FILTER_%s", propertyId);
    }
}
