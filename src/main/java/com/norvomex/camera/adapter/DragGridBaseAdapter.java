package com.norvomex.camera.adapter;

/**
 * Contract for a grid adapter that lets a drag move an item from one position to another and hides
 * the item being dragged.
 */
public interface DragGridBaseAdapter {   
    /**  
     * reorder items  
     *   
     * @param oldPosition  
     * @param newPosition  
     */     
    public void reorderItems(int oldPosition, int newPosition);   

    /**  
     * set the hidden item,which is currently dragged  
     *   
     * @param hidePosition  
     */     
    public void setHideItem(int hidePosition);   
}
