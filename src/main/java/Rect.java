public class Rect {
    public static final int LEFT = 0x01;
    public static final int TOP = 0x02;
    public static final int RIGHT = 0x04;
    public static final int BOTTOM = 0x08;

    /** 
     * 顶点X坐标。 
     */
     int x = 0;
    /** 
     * 顶点Y坐标。 
     */
     int y = 0;
    /** 
     * 矩形的宽度。 
     */
     int width = 0;
    /** 
     * 矩形的高度。
     */
     int height = 0;

    /**
     * 构造一个空矩形
     */
    public Rect() {
    }

    /**
     * 构造位于指定位置的空矩形
     */
    public Rect(int x,int y) {
     this.x=x;
     this.y=y;
    }
    /**
     * 构造指定的矩形
     *
     * @param x X坐标
     * @param y Y坐标
     * @param width 矩形的宽度
     * @param height 矩形的高度
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
     
     /**
      *  从另一个矩形复制数据
      *  
      * @param src 被复制的矩形
      */
     void copyFrom(Rect src)
     {
         this.setBounds(src.x, src.y, src.width, src.height);
     }
      
     /**
      *  重新设置该矩形的所有数据
      * @param newX 矩形原点x坐标
      * @param newY 矩形原点y坐标
      * @param newWidth 矩形的宽
      * @param newHeight 矩形的高
      */

     void setBounds(int newX, int newY, int newWidth, int newHeight)
     {
    
         this.x      = newX;
         this.y      = newY;
         this.width  = newWidth;
         this.height = newHeight;
     }
      
     /**
      *  将指定矩形的位置数据复制给该矩形
      * @param src 被复制的矩形
      */
     void setPositionFrom(Rect src)
     {
         this.setPosition(src.x, src.y);
     }
      
     /**
      *  用指定的值设置矩形的原点
      * 
      * @param newX 矩形原点的x坐标
      * @param newY 矩形原点的y坐标
      */
     void setPosition(int newX, int newY)
     {
         this.x = newX;
         this.y = newY;
     }
      
     /**
      *  将指定矩形的尺寸数据赋值给该矩形
      *
      * @param src 被复制的矩形
      */
     void setSizeFrom(Rect src)
     {
         this.applySize(src.width, src.height);
     }
      
     /**
      * 使用指定的尺寸数据设置矩形的高宽
      * @param newWidth 矩形新宽度
      * @param newHeight 矩形新高度
      */
     void applySize(int newWidth, int newHeight)
     {
         this.width  = newWidth;
         this.height = newHeight;
     }
     
     /**
     * 重置矩形
     */
     void reset()
     {
         this.x      = 0;
         this.y      = 0;

         this.width  = 0;
         this.height = 0;
     }

    /**
     * 设置矩形的尺寸为指定的宽高
     *
     * @param width 新宽度
     * @param height 新高度
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 
     * 确认一个点是否包含在该矩形内。
     *
     * @param x X坐标
     * @param y Y坐标
     * @return 若该点在矩形内，返回True；否则返回False
     */
    public boolean contains(int x, int y) {
        boolean result = false;
        // A rectangle with zero or negative width or height never contains any point.
        if ((width > 0) && (height > 0)) {
            // The test uses strict comparisons, so points on any edge count as outside. For
            // example, with x=0 and width=10 only x from 1 to 9 is inside.
            if ((x > this.x) && (x < this.x + this.width) && (y > this.y) && (y < this.y + this.height)) {
                result = true;
            }
        }
        return result;
    }
    /** 
     * 确认另一个矩形是否与该矩形相交。
     *
     * @param x 另一个矩形的X坐标
     * @param y 另一个矩形的Y坐标
     * @param width 另一个矩形的宽度
     * @param height 另一个矩形的高度
     * @return 若相交，返回True；否则返回False
     */
    public boolean intersectsRect(int x,int y,int width,int height) {
       // Rectangles that only touch at an edge count as intersecting, because the test uses >=. A
       // zero-size rectangle placed on another's border also intersects it.
       return (x + width >= this.x && this.x + this.width >= x &&
                  y + height >= this.y && this.y + this.height >= y);
        
    }

    public boolean intersects(Rect r) {
        return (r.x + r.width >= this.x && this.x + this.width >= r.x &&
                  r.y + r.height >= this.y && this.y + this.height >= r.y);
        
    }

    /**
     * 返回该矩形与指定的另一个矩形 r 的交集
     *
     * @param r 另一个矩形
     * @return 两个矩形的交集
     */
    public Rect intersection(Rect r) {

        int tx1 = this.x;
        int ty1 = this.y;
        int rx1 = r.x;
        int ry1 = r.y;
        int tx2 = tx1;
        tx2 += this.width;
        int ty2 = ty1;
        ty2 += this.height;
        int rx2 = rx1;
        rx2 += r.width;
        int ry2 = ry1;
        ry2 += r.height;        
        // Move the near edges inward to the larger origin and the far edges inward to the smaller
        // extent.
        if (tx1 < rx1) tx1 = rx1;
        if (ty1 < ry1) ty1 = ry1;
        if (tx2 > rx2) tx2 = rx2;
        if (ty2 > ry2) ty2 = ry2;
      
        rx1 = tx1;
        ry1 = ty1;
        rx2 = tx2;
        ry2 = ty2;
        rx2 -= rx1;
        ry2 -= ry1;
        // When the rectangles do not overlap, the size is clamped to 0, so the result has no area
        // but its origin can still lie outside both rectangles. For example, [0,10) and [20,30)
        // give x=20 and width 0.
        if (rx2 < 0) rx2 = 0;
        if (ry2 < 0) ry2 = 0;

        return new Rect(tx1, ty1, rx2, ry2);
    }

    /**
     * 返回包含该矩形和另一个矩形的最小矩形
     *
     * @param r 另一个矩形
     * @return 合并后的新矩形 
     */
    public Rect union(Rect r) {
        int x1 = Math.min(this.x, r.x);
        // Edges are computed as origin plus size, so very large values can overflow int.
        int x2 = Math.max(this.x + this.width, r.x + r.width);
        int y1 = Math.min(this.y, r.y);
        int y2 = Math.max(this.y + this.height, r.y + r.height);
        return new Rect(x1, y1, (x2 - x1), (y2 - y1));
    }

    /**
     * 给当前矩形添加一个点，使之包含该点
     *
     * @param x X坐标
     * @param y Y坐标
     */
    public void includePoint(int x, int y) {
        // A point exactly on the far edge leaves the size unchanged, and contains() would still
        // report it as outside.
        int x1 = Math.min(this.x, x);
        int x2 = Math.max(this.x + this.width, x);
        int y1 = Math.min(this.y, y);
        int y2 = Math.max(this.y + this.height, y);
        this.x      = x1;
        this.y      = y1;
        this.width  = (x2 - x1);
        this.height = (y2 - y1);
    }

    /**
     * 使当前矩形包含另一个矩形
     *
     * @param r 另一个矩形
     */
    public void includeRect(Rect r) {
        int x1 = Math.min(this.x, r.x);
        int x2 = Math.max(this.x + this.width, r.x + r.width);
        int y1 = Math.min(this.y, r.y);
        int y2 = Math.max(this.y + this.height, r.y + r.height);
        this.x      = x1;
        this.y      = y1;
        this.width  = (x2 - x1);
        this.height = (y2 - y1);
    }

    /**
     * 扩大或缩小矩形，始终保持中心一致
     *
     * @param dx 需要扩大或缩小的宽度
     * @param dy 需要扩大或缩小的高度
     */
    public void inflate(int dx, int dy) {
        // dx and dy are applied to both sides, so the size changes by twice their value. Negative
        // values shrink the rectangle and can make the size negative.
        this.x      -= dx;
        this.y      -= dy;
        this.width  += (dx * 2);
        this.height += (dy * 2);
    }

    /**
     * 扩张矩形
     *
     * @param dx 需要扩大的宽度
     * @param dy 需要扩大的长度
     */
    public void widen(int dx, int dy) {
        this.width  += dx;
        this.height += dy;
    }

    /**
     * 确认此矩形是否为空
     *
     * @return 若长和宽为0，则为空矩形
     */
    public boolean isEmpty() {
        boolean result = true;
        // Zero or negative sizes both count as empty.
        if ((this.width > 0) && (this.height > 0)) {
            result = false;
        }
        return result;
    }

    /**
     * 得到一个点的编码，用来判断点的位置和裁剪两条线所需的一项编码
     *
     * @param x X坐标
     * @param y Y坐标
     * @return 编码，用来确定点的位置
     */
    public int computeOutcode(int x, int y) {
        // The left and right bits never occur together, and neither do the top and bottom bits. A
        // point on an edge gets code 0.
        int outcode = 0;
        if (x < this.x) {
            outcode |= LEFT;
        }else if (x > this.x + width) {
            outcode |= RIGHT;
        }
        if (y < this.y) {
            outcode |= TOP;
        }else if (y > this.y + height) {
            outcode |= BOTTOM;
        }
        return outcode;
    }
}
