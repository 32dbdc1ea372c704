/*
 * Adapter that flattens a map of sections into one list where each key is a header row followed by
 * its items. The map's iteration order fixes the row order. For {A:[a1,a2], B:[b1]}, rows run A,
 * a1, a2, B, b1. Every position lookup walks the map again from the start. Subclasses supply the
 * header, item and pinned views. onScroll hands the first visible position to the SectionListView,
 * which uses the pinned-header state and configure methods here.
 */
package com.renvodor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.renvodor.widget.SectionListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SectionListAdapter extends BaseAdapter implements
        SectionListView.PinnedHeaderAdapter {
    protected static final int TYPE_ITEM = 0;  
    protected static final int TYPE_SECTION_HEADER = 1;  

    /**
     * Keys are the section headers and values are their items, and no copy is made, so changes to
     * the caller's map change the rows.
     */
    private Map<Object, List<Object>> listMap;
    
    /**
     * Section last bound into the pinned header. -1 means none yet, so the first configure call
     * always binds.
     */
    private int pinnedViewIndex = -1;
    
    protected int sectionHeight = 0;
    protected int floorIndex = -1;  
    protected int floorStatus = View.GONE;  
    protected RelativeLayout floorLayout = null;  
    
    public SectionListAdapter(Map<Object, List<Object>> map) {
    	listMap = map;
    }
    
    /**
     * Header rows sit at running offsets of item count plus one. In the example those offsets are
     * 0 and 3, so isSection(3) is true and isSection(1) is false.
     */
    public boolean isSection(int position) {
    	int i = 0;
    	boolean ret = false;
    	Iterator<List<Object>> iter = listMap.values().iterator();
    	
    	while (iter.hasNext()) {
    		List<Object> list = iter.next();
    		
    		if (i == position) {
    			ret = true;
    			break;
    		} else {
    			i += list.size() + 1;
    		}
    	}
    	
    	return ret;
    }
	
    @Override
    public boolean isEnabled(int position) {
    	return !isSection(position);
    }
	
    @Override
    public int getCount() {
    	int ret = 0;
    	Iterator<List<Object>> iter = listMap.values().iterator();
    	
    	while (iter.hasNext()) {
    		List<Object> list = iter.next();
    		ret += list.size() + 1;
    	}
    
    	return ret;
    }

    @Override
    public Object getItem(int position) {
        Object ret = null;
        int count = 0;
        Iterator<List<Object>> iter = listMap.values().iterator();
      
        while (iter.hasNext()) {
            List<Object> list = iter.next();
            
            if (position == count) {
            	break;
            } else {
                int index = position - count - 1;
            	count += list.size() + 1;
            	
            	if (position < count) {
            		ret = list.get(index);
            		break;
            	}
            }
        }
        return ret;
    }
    
    public int getSectionCount() {
    	return listMap.size();
    }
    
    /**
     * Returns the header row of the given section, 3 for section 1 in the example. A section past
     * the last one gives 0, which getPinnedHeaderState reads as no next section.
     */
    public int getSectionPosition(int section) {
    	int count = 0,
    		position = 0;
    	
    	Iterator<Map.Entry<Object, List<Object>>> iter = listMap.entrySet().iterator();
        
        while (iter.hasNext()) {
            Map.Entry<Object, List<Object>> entry = iter.next();
            List<Object> list = entry.getValue();
            
            if (count == section) {
            	return position;
            } else {
            	position += 1 + list.size();
            	count++;
            }
        }
        
        return 0;
    }
    
    /**
     * Position 4 gives count 3 and then 5, so the result is section 1. A position past the end
     * gives 0.
     */
    public int getSectionIndex(int position) {
    	int index = 0,
    		count = 0;
    	
		Iterator<Map.Entry<Object, List<Object>>> iter = listMap.entrySet().iterator();
	  
	    while (iter.hasNext()) {
	        Map.Entry<Object, List<Object>> entry = iter.next();
	        List<Object> list = entry.getValue();
	        
	        count += 1 + list.size();
	        
	        if (position < count) {
	        	return index;
	        } else {
	        	index++;
	        }
	    }
	    
	    return 0;
    }
    
    /**
     * Returns the key of the index-th entry in iteration order, or null when the index is out of
     * range.
     */
    public Object getSectionByIndex(int index) {
    	int count = 0;
    	
		Iterator<Map.Entry<Object, List<Object>>> iter = listMap.entrySet().iterator();
	  
	    while (iter.hasNext()) {
	        Map.Entry<Object, List<Object>> entry = iter.next();
	        
	        if (index == count) {
	        	return entry.getKey();
	        } else {
	        	count++;
	        }
	    }
	    return null;
    }
    
    /**
     * Returns the key of the section that owns the row, including its header, or null when the
     * position is past the end.
     */
    public Object getSectionByPosition(int position) {
    	int count = 0;
    	
		Iterator<Map.Entry<Object, List<Object>>> iter = listMap.entrySet().iterator();
	  
	    while (iter.hasNext()) {
	        Map.Entry<Object, List<Object>> entry = iter.next();
	        List<Object> list = entry.getValue();
	        
	        count += 1 + list.size();
	        
	        if (position < count) {
	        	return entry.getKey();
	        }
	    }
	    
	    return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Object obj = null;
        int count = 0,
    		type = TYPE_ITEM;
        
        Iterator<Map.Entry<Object, List<Object>>> iter = listMap.entrySet().iterator();
      
        while (iter.hasNext()) {
        	
            Map.Entry<Object, List<Object>> entry = iter.next();
            List<Object> list = entry.getValue();
            
            if (position == count) {
            	obj = entry.getKey();
            	type = TYPE_SECTION_HEADER;
            	break;
            } else {
                int index = position - count - 1;
                count += list.size() + 1;
            	
            	if (position < count) {
            		obj = list.get(index);
                	break;
            	}
            }
        }
        
        // A recycled view is reused only when its tag is a ViewHolder of the same row type.
        // Otherwise null is passed on and the subclass builds a fresh view, so subclasses must tag
        // their views for reuse to happen.
        if (convertView != null) {
        	ViewHolder vh = (ViewHolder)convertView.getTag();
        	if (vh == null || vh.getType() != type) {
        		convertView = null;
        	}
        }

        View tmpview;  
        if ( type == TYPE_SECTION_HEADER ) {  
        	tmpview = getSectionView(obj, convertView, parent);  
        } else {  
        	tmpview = getItemView(obj, convertView, parent);
        }  
        
        return tmpview;
    }
    
    public abstract View getSectionView(Object obj, View convertView, ViewGroup parent);
    
    public abstract View getItemView(Object obj, View convertView, ViewGroup parent);
    
    
    @Override
    public View getPinnedView(ViewGroup parent) {
        // Builds the initial pinned header with an empty-string section and no view to reuse.
        return getPinnedView("", null, parent);
    }
    
    public abstract View getPinnedView(Object obj, View convertView, ViewGroup parent);
    
    /**
     * Rebinds the existing header view to the section. The parent is null and the returned view is
     * ignored.
     */
    private void setPinnedView(View view, Object section) {
    	getPinnedView(section, view, null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (view instanceof SectionListView) {
            ((SectionListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public int getPinnedHeaderState(int position) {
        if (listMap.size() == 0 || position < 0) {
            // header gone
            return 0;
        }
        
        // In the example, position 2 is in section 0 and the next header is at 3, so 2 equals 3-1
        // and the state is 2. In the last section the next position is 0, so the state stays 1.
        int index  = getSectionIndex(position);
        int nextSectionPosition = getSectionPosition(index + 1);
        
        if(nextSectionPosition != 0 && position == nextSectionPosition - 1) {
            // header pushed up by the next section
            return 2;
        } 
        
        // normal state
        return 1;
    }
    
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The alpha value is not used, and the header is rebound only when the section under the
        // given position changes.
        int index = getSectionIndex(position);
        if (pinnedViewIndex != index) {
        	pinnedViewIndex = index;
        	
        	Object section = getSectionByIndex(pinnedViewIndex);
        	if (section != null) {
        		setPinnedView(header, section);
        	}
        }
    }
    
    /**
     * Records whether a row view was built as a header, so getView can tell which recycled views
     * fit.
     */
    public class ViewHolder {
    	  
        private boolean isSection = false;  
      
        public ViewHolder(boolean isSection) {  
            this.isSection = isSection;  
        }  
      
        public int getType() {  
            return isSection ? TYPE_SECTION_HEADER : TYPE_ITEM;  
        }  
    }
}
