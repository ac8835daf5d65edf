/*
 * Two shared bold fonts, one large proportional and one small system, for implementing classes.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {
	Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
