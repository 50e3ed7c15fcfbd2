/*
 * Joins several child adapters into one list, putting a header row with the section name before
 * each section. A position is mapped by walking the sections in insertion order and subtracting
 * each section's size plus one header row, and getItem, getItemViewType and getView all use this
 * same walk. Header views come from an ArrayAdapter whose names are in the same order as the map.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter {
    /**
     * A LinkedHashMap keeps sections in the order they were added, and the index-based header
     * lookup in getView depends on that order.
     */
    protected Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    protected ArrayAdapter<String> headers;

    public SectionedAdapter(Context context, int headerId) {
        headers = new ArrayAdapter<String>(context, headerId);
    }
    
    public int getInnerCount() {
    	int count = 0;
        for (Adapter section : sections.values()) {
        	count += section.getCount();
        }
        return count;
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }
    
    public void clearSections() {
    	headers.clear();
    	sections.clear();
    }

    /**
     * Each section adds its items plus one header row, so sections of 3 and 2 items give 7.
     */
    public int getCount() {
        int total = 0;
        for (Adapter section : sections.values()) {
            total += section.getCount() + 1;
        }
        
        return total;
    }

    public Object getItem(int pos) {
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            
            if (pos == 0) 
            	return section;
            // With a first section of 3 items, size is 4: position 2 returns that section's item
            // 1, and position 4 becomes 0 and returns the second section's name.
            if (pos < size)
            	return adapter.getItem(pos - 1);
            pos -= size;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Headers are type 0; each section's own types are shifted past 0 and past all earlier
     * sections' types, e.g. a first section with 2 types uses 1 and 2, and the next section's type
     * 0 becomes 3.
     */
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0){
            	return 0;
            }
            if (position < size){
            	return type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIx = 0;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            
            if (position == 0) 
            	return headers.getView(sectionIx, convertView, parent);
            if (position < size)
            	return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionIx++;
        }
        
        return null;
    }

    /**
     * One type for headers plus each section's own count, which matches the offsets used in
     * getItemViewType.
     */
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter section : sections.values()) {
        	total += section.getViewTypeCount();
        }
        
        return total;
    }

    /**
     * Header rows, which are type 0, cannot be selected.
     */
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != 0);
    }
}
