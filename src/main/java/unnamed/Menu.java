/*
 * Keeps a list of items shown through a window of visibleRows rows starting at scrollTop. Each
 * item gets a MarqueeText built from its toString; only the selected one keeps scrolling, and its
 * view is reset when the selection leaves it. handleInput moves the selection with wrap-around and
 * shifts scrollTop so the selection stays in the window, and draw paints only the rows in that
 * window.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
   private Object[] items;
   private MarqueeText[] itemViews;
   private int width;
   private int rowHeight;
   private int visibleRows;
   private int scrollTop;
   private int selected;
   private Font font;
   private boolean changed;

   /**
    * Null items show as "..."; item 0 starts scrolling at once, so the list must not be empty.
    */
   public Menu(Object[] list, int width, int rowHeight, int rows, Font font) {
      this.items = list;
      this.width = width;
      this.rowHeight = rowHeight;
      this.visibleRows = rows;
      this.font = font;
      this.scrollTop = 0;
      this.selected = 0;
      this.itemViews = new MarqueeText[this.items.length];

      for(int i = 0; i < this.itemViews.length; ++i) {
         if (this.items[i] != null) {
            this.itemViews[i] = new MarqueeText(this.items[i].toString(), this.width, 2);
         } else {
            this.itemViews[i] = new MarqueeText("...", this.width, 2);
         }
      }

      this.itemViews[this.selected].startScrolling();
   }

   /**
    * With packRows, 3 items and 5 rows shrink the window to 3 rows, so getHeight covers only those
    * rows.
    */
   public Menu(Object[] items, int width, int rowHeight, int visibleRows, Font font, boolean packRows) {
      this(items, width, rowHeight, visibleRows, font);
      if (packRows && this.visibleRows > items.length) {
         this.visibleRows = items.length;
      }

   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.rowHeight * this.visibleRows;
   }

   public int getRowHeight() {
      return this.rowHeight;
   }

   public int getSelected() {
      return this.selected;
   }

   public void select(int index) {
      this.select(index, false);
   }

   /**
    * Out-of-range indexes are ignored. scrollToSelected puts the selection on the bottom row, so
    * index 7 with 5 rows gives scrollTop 3; without it scrollTop stays put even when the selection
    * is off-screen.
    */
   public void select(int index, boolean scrollToSelected) {
      if (index >= 0 && index < this.items.length) {
         this.itemViews[this.selected].reset();
         this.selected = index;
         this.itemViews[this.selected].startScrolling();
         if (scrollToSelected) {
            this.scrollTop = this.selected - this.visibleRows + 1;
            if (this.scrollTop < 0) {
               this.scrollTop = 0;
            }
         }

      }
   }

   public int getSelectedOffset() {
      return this.selected - this.scrollTop;
   }

   public int getScrollTop() {
      return this.scrollTop;
   }

   public int getCount() {
      return this.items.length;
   }

   public int getVisibleCount() {
      return this.visibleRows > this.items.length ? this.items.length : this.visibleRows;
   }

   /**
    * Key codes 0 or 13 move up and are tested first, so they win over 1 or 19, which move down.
    * Moving up from 0 in 8 items with 5 rows wraps to 7 with scrollTop 3; moving down past the end
    * wraps to 0 with scrollTop 0. changed is set only when the index actually moved.
    */
   public void handleInput() {
      this.changed = false;
      if (Display2.anyKeyPressed()) {
         int prev = this.selected;
         if (!Display2.isKeyPressed(0, true) && !Display2.isKeyPressed(13, true)) {
            if (Display2.isKeyPressed(1, true) || Display2.isKeyPressed(19, true)) {
               ++this.selected;
               if (this.selected >= this.items.length) {
                  this.selected = 0;
                  this.scrollTop = 0;
               } else if (this.scrollTop < this.selected - this.visibleRows + 1) {
                  this.scrollTop = this.selected - this.visibleRows + 1;
               }
            }
         } else {
            --this.selected;
            if (this.selected < 0) {
               this.selected = this.items.length - 1;
               this.scrollTop = this.selected - this.visibleRows + 1;
               if (this.scrollTop < 0) {
                  this.scrollTop = 0;
               }
            } else if (this.scrollTop > this.selected) {
               this.scrollTop = this.selected;
            }
         }

         if (prev != this.selected) {
            this.itemViews[prev].reset();
            this.itemViews[this.selected].startScrolling();
            this.changed = true;
         }
      }

   }

   public void scrollSelected() {
      this.itemViews[this.selected].tick();
   }

   /**
    * align 0 centres text in its row, so row height 20 and font height 14 give (20 - 14) >> 1 = 3;
    * 2 bottom-aligns it, and any other value leaves it at the top. Each colour array supplies two
    * ints and a style byte.
    */
   public void draw(Graphics g, int x, int y, int[] unselectedColor, int[] selectedColor, byte align) {
      g.setFont(this.font);
      int ySpace = 0;
      if (align == 0) {
         ySpace = this.rowHeight - this.font.getHeight() >> 1;
      } else if (align == 2) {
         ySpace = this.rowHeight - this.font.getHeight();
      }

      for(int i = 0; i < this.visibleRows; ++i) {
         int itemIndex = i + this.scrollTop;
         // Stops early when the window is taller than the remaining items.
         if (itemIndex >= this.items.length) {
            break;
         }

         if (this.selected == itemIndex) {
            this.itemViews[itemIndex].draw(g, x, y + this.rowHeight * i + ySpace, selectedColor[0], selectedColor[1], (byte)selectedColor[2]);
         } else {
            this.itemViews[itemIndex].draw(g, x, y + this.rowHeight * i + ySpace, unselectedColor[0], unselectedColor[1], (byte)unselectedColor[2]);
         }
      }

   }
}
