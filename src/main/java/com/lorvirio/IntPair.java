package com.lorvirio;

class IntPair{
    /**
     * 在一个闹钟条目中，表示选中的元素索引
     * 如果 start 为 -1，表示没有选中的父级 Group ；如果 end 为 -1，表示没有选中子级 item 。
     */
    int start,end;
    IntPair(){
        start=end=-1;
    }
    IntPair(int s,int e){
        start=s; end=e;
    }
    /**
     * setStart leaves end unchanged, so an older item index can outlive a group change.
     */
    void setStart(int s){start=s;}
    void setRange(int s,int e){start=s;end=e;}
}
