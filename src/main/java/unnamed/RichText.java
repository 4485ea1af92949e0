/*
 * Breaks marked-up text into lines that fit a pixel width and draws them. layout turns the text
 * into a Vector of lines, each a Vector of tokens: TextStyle objects for style changes or embedded
 * action sequences, and String runs of plain text. Each line begins with the style in effect, so
 * any line can be drawn alone through drawLine. Widths come from the Font and from
 * ActionFile.getSequenceWidth, and drawTokens and measureWidth advance by the same widths.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText {
   private int maxWidth;
   private Font font;
   private TextStyle defaultStyle;
   private ActionFile actionFile;
   private Vector lines;
   private boolean wrapEnabled;

   /**
    * A width of zero or less turns wrapping off and leaves maxWidth unused.
    */
   public RichText(String text, int wrapWidth, Font font, TextStyle defaultStyle, ActionFile actionFile) {
      if (wrapWidth <= 0) {
         this.wrapEnabled = false;
      } else {
         this.maxWidth = wrapWidth;
         this.wrapEnabled = true;
      }

      this.font = font;
      this.defaultStyle = defaultStyle;
      this.actionFile = actionFile;
      this.lines = new Vector();
      this.layout(text);
   }

   // Tag kinds: 0 closes the current style, 1 opens a style, 2 embeds an action sequence.
   public void layout(String text) {
      // The default style sits at the bottom of the stack and is never popped, so unbalanced close
      // tags cannot empty it.
      Stack style = new Stack();
      if (this.defaultStyle == null) {
         this.defaultStyle = new TextStyle();
      }

      style.push(this.defaultStyle);
      this.lines.removeAllElements();
      boolean newLine = true;
      int lineWidth = 0;
      Object token = null;
      Vector lineTokens = null;
      Object deferred = null;
      int i = 0;

      // Runs up to i == text.length() inclusive, so a trailing run is flushed by the end branch
      // below.
      while(i <= text.length()) {
         if (newLine) {
            token = null;
            lineTokens = new Vector();
            lineTokens.addElement(style.peek());
            lineWidth = 0;
            token = new StringBuffer();
            // deferred holds the character or action that overflowed the previous line; it opens
            // this one, a character as the start of the text run.
            if (deferred != null) {
               if (deferred instanceof Character) {
                  ((StringBuffer)token).append(((Character)deferred).charValue());
               } else if (deferred instanceof TextStyle && ((TextStyle)deferred).kind == 2 && this.actionFile != null) {
                  lineTokens.addElement(deferred);
                  lineWidth += this.actionFile.getSequenceWidth(((TextStyle)deferred).sequence);
               }

               deferred = null;
            }

            this.lines.addElement(lineTokens);
            newLine = false;
         }

         // The final run is added even when it is empty.
         if (i == text.length()) {
            lineTokens.addElement(((StringBuffer)token).toString());
            break;
         }

         char value = text.charAt(i);
         boolean appendChar = false;
         if (value == '\n') {
            if (((StringBuffer)token).length() > 0) {
               lineTokens.addElement(((StringBuffer)token).toString());
            }

            ++i;
            newLine = true;
         } else if (value == '<' && i + 1 < text.length()) {
            int code = TextStyle.codeOf(text.charAt(i + 1));
            if (code >= 0) {
               TextStyle parsedStyle = null;
               int end = text.indexOf(62, i);
               if (end >= 0) {
                  parsedStyle = TextStyle.parse(text.substring(i + 1, end));
               }

               if (parsedStyle == null) {
                  appendChar = true;
               } else if (parsedStyle.kind == 0) {
                  if (((StringBuffer)token).length() > 0) {
                     lineTokens.addElement(((StringBuffer)token).toString());
                     lineWidth += this.font.stringWidth(((StringBuffer)token).toString());
                     token = new StringBuffer();
                  }

                  if (style.size() > 1) {
                     style.pop();
                  }

                  lineTokens.addElement(style.peek());
                  i = end + 1;
               } else if (parsedStyle.kind == 1) {
                  if (((StringBuffer)token).length() > 0) {
                     lineTokens.addElement(((StringBuffer)token).toString());
                     lineWidth += this.font.stringWidth(((StringBuffer)token).toString());
                     token = new StringBuffer();
                  }

                  // push returns its argument, so the line records the same object the stack
                  // holds.
                  lineTokens.addElement(style.push(parsedStyle));
                  i = end + 1;
               } else if (parsedStyle.kind == 2) {
                  if (this.actionFile != null) {
                     if (((StringBuffer)token).length() > 0) {
                        lineTokens.addElement(((StringBuffer)token).toString());
                        lineWidth += this.font.stringWidth(((StringBuffer)token).toString());
                        token = new StringBuffer();
                     }

                     int width = this.actionFile.getSequenceWidth(parsedStyle.sequence);
                     if (this.wrapEnabled && lineWidth + width > this.maxWidth) {
                        newLine = true;
                        deferred = parsedStyle;
                     } else {
                        lineTokens.addElement(parsedStyle);
                        lineWidth += width;
                     }
                  }

                  i = end + 1;
               }
            } else {
               appendChar = true;
            }
         } else {
            appendChar = true;
         }

         // Wrapping works per character: with maxWidth 100, flushed width 60, run width 35 and a
         // 6-pixel character, 101 exceeds 100, so the run is flushed and the character deferred to
         // the next line.
         if (appendChar) {
            int predictedWidth = lineWidth + this.font.stringWidth(((StringBuffer)token).toString()) + this.font.charWidth(value);
            if (!this.wrapEnabled || predictedWidth <= this.maxWidth) {
               ((StringBuffer)token).append(value);
               // Breaking here keeps the end branch from adding the same run a second time.
               if (i == text.length() - 1) {
                  lineTokens.addElement(((StringBuffer)token).toString());
                  break;
               }
            } else {
               if (((StringBuffer)token).length() > 0) {
                  lineTokens.addElement(((StringBuffer)token).toString());
               }

               newLine = true;
               deferred = new Character(value);
            }

            ++i;
         }
      }

   }

   public void clear() {
      if (this.lines != null) {
         this.lines.removeAllElements();
      }

   }

   public int getLineCount() {
      return this.lines == null ? 0 : this.lines.size();
   }

   public void drawLine(Graphics g, int lineIndex, int x, int y) {
      if (lineIndex >= 0 && lineIndex < this.lines.size()) {
         Vector line = (Vector)this.lines.elementAt(lineIndex);
         this.drawTokens(g, line, x, y);
      }
   }

   /**
    * Starts from a fresh TextStyle, and only kind 1 tokens change the colours. An action is drawn
    * one font height below y, at a frame picked by wrapping Draw.frameCounter, with an
    * out-of-range sequence drawn as 0; the clip is reset after it.
    */
   public void drawTokens(Graphics g, Vector tokens, int x, int y) {
      TextStyle current = new TextStyle();

      for(int i = 0; i < tokens.size(); ++i) {
         Object token = tokens.elementAt(i);
         if (token instanceof TextStyle) {
            TextStyle style = (TextStyle)token;
            if (style.kind == 1) {
               current = style;
            } else if (style.kind == 2 && this.actionFile != null) {
               int sequence = style.sequence;
               if (style.sequence >= this.actionFile.sequenceCount) {
                  sequence = 0;
               }

               this.actionFile.drawSequenceWrapped(g, sequence, Draw.frameCounter, x, y + this.font.getHeight(), false);
               Display2.resetClip(g);
               x += this.actionFile.getSequenceWidth(style.sequence);
            }
         } else if (token instanceof String) {
            String s = (String)token;
            Draw.drawString(g, s, x, y, current.textColor, current.outlineColor, current.style);
            x += this.font.stringWidth(s);
         }
      }

   }

   /**
    * Sums the same widths drawTokens advances by; kind 1 styles add nothing.
    */
   public int measureWidth(Vector tokens) {
      int width = 0;

      for(int i = 0; i < tokens.size(); ++i) {
         Object token = tokens.elementAt(i);
         if (token instanceof TextStyle) {
            TextStyle style = (TextStyle)token;
            if (style.kind == 2 && this.actionFile != null) {
               width += this.actionFile.getSequenceWidth(style.sequence);
            }
         } else if (token instanceof String) {
            width += this.font.stringWidth((String)token);
         }
      }

      return width;
   }

   /**
    * Out-of-range lines measure 0.
    */
   public int measureLine(int lineIndex) {
      return lineIndex >= 0 && lineIndex < this.lines.size() ? this.measureWidth((Vector)this.lines.elementAt(lineIndex)) : 0;
   }
}
