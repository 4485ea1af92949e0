/*
 * Turns the body of one RichText tag into a TextStyle. The first character picks the kind. A
 * closing tag returns at once, and the other kinds read their comma-separated arguments after '='.
 * Anything malformed yields null.
 */
package unnamed;

// A RichText tag: kind 0 closes the current style, 1 is a colour style, 2 embeds an action sequence.
// Tags: <c=RRGGBB,RRGGBB,style> ... </c> and <e=sequence>.
public class TextStyle {
    public byte kind;
    public int sequence;
    public int textColor;
    public int outlineColor;
    public byte style;

    /**
     * The default is white text, outline 0 and style 0, with kind 1.
     */
    public TextStyle() {
        this(0xFFFFFF, 0, (byte) 0);
    }

    public TextStyle(int textColor, int outlineColor, byte style) {
        this.kind = 1;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.style = style;
    }

    /**
     * '/' gives 0, 'c' gives 1 and 'e' gives 2. Any other character gives -1.
     */
    public static int codeOf(char c) {
        return "/ce".indexOf(c);
    }

    public static TextStyle parse(String tag) {
        try {
            TextStyle style = new TextStyle();
            // The tag is passed without '<'. For example, "c=FF0000,000000,1" gives red text,
            // outline 0 and style 1.
            style.kind = (byte) codeOf(tag.charAt(0));
            if (style.kind == 0) {
                return style;
            }
            if (tag.charAt(1) != '=') {
                return null;
            }
            String[] args = Draw.splitString(tag.substring(2), ',');
            if (style.kind == 2) {
                style.sequence = Integer.parseInt(args[0]);
            } else {
                style.textColor = Integer.parseInt(args[0], 16);
                style.outlineColor = Integer.parseInt(args[1], 16);
                style.style = Byte.parseByte(args[2]);
            }
            return style;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
