/*
 * Draws text from a bitmap font atlas, and loadFont must succeed before any measuring or drawing.
 * loadFont reads a glyph table and a character map from resources, plus one atlas image and an
 * optional highlight atlas. A character becomes a glyph index through charIndex (its position in
 * the character map, falling back to '?'). That index is then found in the glyph table's groups,
 * which give its width and its x and y offsets in the atlas. stringWidth and wrapText measure with
 * these widths, drawString clips to each glyph cell and draws the atlas, and drawStringWrapped
 * breaks words to fit a width, centers each line and returns an index to resume from.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a "font" loaded from resources at run time.
 */
public final class BitmapFont
{
    /**
     * Set only when loadFont finishes; later loadFont calls then return true without reading
     * anything again.
     */
    public boolean loaded = false;
    /**
     * Maps glyph index to character: charIndex returns a character's position here, and that
     * position is also its index into the glyph table's groups.
     */
    private char[] charMap = null;
    /**
     * Laid out in groups: a header h giving (h >> 1) - 1 glyphs, the group's vertical atlas
     * offset, then count + 1 x boundaries, so glyph k's width is boundary k+1 minus boundary k.
     * Example: header 8 gives 3 glyphs and 4 boundaries, so the group spans 6 entries.
     */
    private short[] glyphTable = null;
    /**
     * Read as a single unsigned byte, so 0 to 255; used as each glyph's clip height and as the
     * line step in drawStringWrapped.
     */
    private int fontHeight;
    /**
     * Width of ' ' cached at load; drawStringWrapped subtracts it when trimming edge spaces, and
     * drawStringCentered insets by half of it.
     */
    private int spaceWidth;
    /**
     * Pixels kept free at the right of the clip; drawString stops before a glyph that would reach
     * into them.
     */
    private int rightMargin = 0;
    
    /**
     * Creates a new instance of BitmapFont
     */
    public BitmapFont() 
    {
        // charMap and glyphTable stay null until loadFont runs, so measuring or drawing before
        // then fails.
        highlightImage = null;
        fontImage = null;
    }

    public final int getFontHeight() 
    {
        return fontHeight;
    }
    
    public final void setRightMargin(int margin) 
    {
        rightMargin = margin;
    }
    
    /**
     * Reads the map as 16-bit big-endian chars and drops the first one. The resource is opened
     * twice because the first pass only counts bytes to size the array. Example: a 20-byte
     * resource holds 10 chars, and with the first skipped charMap gets 9 entries.
     */
    private boolean loadCharMap(String resource) throws IOException 
    {       
        int size = 0;
        
        InputStream is =  getClass().getResourceAsStream(resource);
        DataInputStream dis = new DataInputStream(is);
        
        while ( dis.read() != -1 ) {
            size++;
        }
        
        dis.close();
        
        is =  getClass().getResourceAsStream(resource);
        dis  = new DataInputStream(is);

        dis.readChar(); //skip first char
        
        // An odd trailing byte is lost by the shift.
        charMap = new char[(size >> 1) - 1];
	    
        for (int index = 0; index < charMap.length; index++) 
        {
            charMap[index] = dis.readChar();
      	}
        
        dis.close();
        
        return true;
    }

    /**
     * Loads in a fixed order: glyph data, character map, font image, optional highlight image,
     * then the space width, which needs both tables. Progress goes to MenuController at 500, 1000,
     * 6500 and 10000. Any failure is rethrown unchecked through sneakyThrow, so the method either
     * returns true or throws. loaded stays false after a failure, so a later call starts over.
     */
    public final boolean loadFont(
        String imgFontFile, String imgFontData, String charMapData, 
        String imgHighLightFile) 
    {
        try
        {
            if (!loaded) 
            {                
                byte[] bTemp = null;
                int datSize = 0;
                
                InputStream is = getClass().getResourceAsStream(imgFontData);
                DataInputStream dis = new DataInputStream(is);

                // datSize counts the height byte too; a value of 0 makes the array length negative
                // and throws.
                datSize = dis.readShort();
                fontHeight = dis.read();
                
                //minus one for the height byte
                bTemp = new byte[datSize - 1];
                dis.readFully(bTemp, 0, bTemp.length);      
                dis.close();
                
                int index = 0;        
                
                // Each byte pair becomes one big-endian short, so bytes 0x01, 0x2C give 300.
                glyphTable = new short[(bTemp.length >> 1)];
                for (int i = 0; i < glyphTable.length; i++)
                {
                    // Masking with 0xff stops sign extension, so a byte 0x80 contributes 128
                    // rather than -128.
                    short high = (short) (bTemp[index++] & 0x00ff);
                    short low = (short) (bTemp[index++] & 0x00ff);
                    glyphTable[i] = (short) ((high << 8) | low);
                }          

                MenuController.setProgress(500, false);
                
                // LOAD THE CHAR MAP
                loadCharMap(charMapData);
                MenuController.setProgress(1000, false);
                
                fontImage = Image.createImage(imgFontFile);
                MenuController.setProgress(6500, false);
                
                if (imgHighLightFile != null) 
                    highlightImage = Image.createImage(imgHighLightFile);
                
                MenuController.setProgress(10000, false);
                
                // Has to follow both table loads, since it searches the character map and the
                // glyph table.
                spaceWidth = getGlyphWidth(charIndex(' '));
                
                loaded = true;
            }
            
            return true;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Linear search in which a duplicate character resolves to its first position. A missing
     * character maps to the position of '?', and the result is -1 only when '?' is missing as
     * well.
     */
    private int charIndex(char c) 
    {
        for (int i = 0; i < charMap.length; i++) 
        {
            if (charMap[i] == c) 
            {
                return i;
            }
        }
    
        for (int i = 0; i < charMap.length; i++) 
        {
            if (charMap[i] == '?') 
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Walks the table group by group, with index holding the first glyph index of the current
     * group. It returns boundary cIndex+1 minus boundary cIndex inside the group that holds
     * cIndex, and -1 when no group holds it, as with cIndex -1 from charIndex.
     */
    private int getGlyphWidth(int cIndex) 
    {
        int index = 0;
        int glyphCount;
        
        for (int u = 0; u < glyphTable.length; u++) 
        {
            // The post-increment here and the u++ below leave u on the group's first boundary.
            glyphCount = (glyphTable[u++] >> 1) - 1;
            u++;
            
            // Example with groups of 3 and 4 glyphs and cIndex 5: the first group covers 0 to 2,
            // so index becomes 3. The second group covers 3 to 6, and the inner loop steps u twice
            // to reach that group's third boundary.
            if ((index + glyphCount) > cIndex) 
            {      
                int stop = index + glyphCount;
                for (int i = index; i < stop; i++) 
                {
                    if (i == cIndex && u < glyphTable.length) 
                    {
                        return ((glyphTable[u+1] - glyphTable[u]));
                    }
                    u++;
                }
            } 
            else 
            {
                index += glyphCount;
                // u lands on the last boundary, and the for loop's u++ moves it to the next
                // header, so each group spans count + 3 entries.
                u+= glyphCount;
            }
        }
        
        return -1;
    }
    
    /**
     * Adds glyph widths with no gap between glyphs, matching how drawString advances the pen. null
     * and "" both give 0.
     */
    public final int stringWidth(String s) 
    {   
        int width = 0;
           
        if (s == null) 
            return 0;
        
        for (int i = 0; i < s.length(); i++) 
        {
            width += getGlyphWidth(charIndex(s.charAt(i)));
        }

        return width;
    }
    
    /**
     * Sums the widths of ch[0] through ch[length - 1]; wrapText uses it to measure leading parts
     * of its line buffer.
     */
    private int charsWidth(char [] ch, int offset, int length) 
    {
        int width = 0;
        
        for (int i = 0; i < length; i++) 
        {
            width += getGlyphWidth(charIndex(ch[i]));
        }
 
        return width;
    }
    
    /* Wraps the text to fit in the width specified by width.
     * @param text   the text to be wrapped.
     * @param width  the width to wrap the text to.
     * @return an array where each entry is a line of text.
     */
    public final String[] wrapText(String text, int width) 
    {
        char[] characterVector = null;
        // text must not be null, since its length is read first.
        int textLength = text.length();
        int lineWidth = 0;
        // breakBufferPos and lastBreakPoint remember the latest space at which the line still
        // fitted: its offset in the buffer and its index in text. lastBreakPoint 0 means no such
        // space on this line yet.
        int breakBufferPos = 0;
        int textEnd = textLength;
        
        StringBuffer stringBuff;
        char character[];
        // breakPoint is the text index where the current line began.
        int breakPoint;
        int commitVal;
        int lastBreakPoint;
        String ret[] = null;
        Vector lines;
        int lastStringPos;
        
        characterVector = text.toCharArray();
        
        lastStringPos = characterVector.length;
        lines = new Vector(4);

        // If the String has no characters, then add one line to the Vector, which is empty, since
        // a empty String will have no text wrapped to it.
        if (characterVector.length == 0) 
        {
            lines.addElement("");
        } 
        else 
        {
            stringBuff = new StringBuffer();
            breakPoint = 0;
            commitVal = 0;
            lastBreakPoint = 0;

            // Run through the available characters, adding one char at a time to the buff.
            for (int count = 0; count < lastStringPos; count++) 
            {
                // Set to 1 when the buffer is to be emitted as a line at the end of this step.
                commitVal = 0;
                char c = characterVector[count];
                char nc = 0;
                if (count < (textEnd-1))
                    nc = characterVector[count + 1];
                
                // A doubled '\n' is consumed as a single break, so it does not produce an empty
                // line.
                if ((c == '\n') && (nc == '\n'))
                    count++;
                
                // A literal backslash followed by 'n' counts as '\n', and both chars are consumed.
                if ((c == '\\') && (nc == 'n')) 
                {
                    c = '\n';
                    count++;
                }
                
                // Newlines end a line but never enter its text.
                if (c != '\n') 
                    stringBuff.append(c);

                // Only allow the Strings to be broken on a space, on the last character,
                // or on the "\n".
                if ((c == ' ') || (count == (lastStringPos - 1)) || (c == '\n')) 
                {
                    // Create a char array to get the String, which will then be checked
                    // to see if it will fit within the width available.
                    int token;
                    boolean found = false;
                    
                    token = stringBuff.length();
                    
                    // A trailing space is left out of the measurement, so a line can fill width
                    // exactly before its space.
                    if (c == ' ')
                        token--;

                    character = new char[token];
                      
                    if (token != 0)
                        stringBuff.getChars(0, token, character, 0);
                     
                    lineWidth = charsWidth(character, 0, token);

                    // Example with 10-pixel glyphs, width 50 and "ab cd ef": the spaces at 2 and 5
                    // fit (20 and 50), so lastBreakPoint ends at 5. At the final 'f', "ab cd ef"
                    // measures 80, so the buffer is cut back to "ab cd", count returns to 5 and
                    // that line is emitted. "ef" becomes the second line.
                    if (lineWidth > width) 
                    {
                        // Reached only when no space has fitted on this line; the backward search
                        // below covers the characters from breakPoint to count.
                        if (lastBreakPoint == 0) 
                        {
                            //back up to the last break mark or soft hyphen
                            int counter = 0;
                            int dashWidth;
                            found = false;
                            for (int i = 0; i < (count - breakPoint - lastBreakPoint); i++) 
                            {
                                dashWidth = 0;
                            
                                // counter counts the non-mark characters passed, so
                                // stringBuff.length() - counter is the buffer length up to and
                                // including the mark.
                                if ((characterVector[count - i] == 0x0082) || (characterVector[count - i] == 0x00AD)) 
                                {
                                    if ((characterVector[count - i] == 0x00AD)) 
                                    {
                                        //found a soft hyphen, split after it with a dash
                                        char[] dash = new char[] 
                                        {
                                            '-'
                                        };
                                        // Room for the dash is reserved so that the cut line plus
                                        // '-' still fits width.
                                        dashWidth = charsWidth(dash, 0, dash.length);
                                        if ((charsWidth(character, 0, stringBuff.length() - counter) <= (width - dashWidth))) 
                                        {
                                            found = true;
                                            stringBuff.delete(stringBuff.length() - counter, stringBuff.length());
                                            stringBuff.append("-");
                                            // count rewinds to the mark, so the next line resumes
                                            // right after it.
                                            count = count - i;
                                            break;
                                        }
                                    } else 
                                    {
                                        //not a dash
                                        if ((charsWidth(character, 0, stringBuff.length() - counter) <= width)) 
                                        {
                                            found =true;
                                            stringBuff.delete(stringBuff.length() - counter, stringBuff.length());
                                            count = count - i;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    counter++;
                                }
                            }
                            
                            if (!found) 
                            {
                                //No break mark fits, so cut the line where it
                                //gets wider than width
                        
                                for (int i = lastBreakPoint; i < (stringBuff.length() - breakBufferPos - 1); i++) 
                                {
                                    if (charsWidth(character, 0, i) > width)
                                    {
                                        stringBuff.delete(i - 1,(count - breakPoint) + 1);
                                        count = (breakPoint - 1) + i - 1;
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            // Cuts at the remembered space, dropping it and everything after it,
                            // and rewinds count so that the word is scanned again on the next
                            // line.
                            stringBuff.delete(breakBufferPos, stringBuff.length());
                            count = lastBreakPoint;
                        }
                
                        commitVal = 1;
                    } 
                    else 
                    {
                        // The text fits: emit it at the end of the text or at a newline, and
                        // otherwise only remember this space as the latest break.
                        if ((count == (lastStringPos - 1)) || (c == '\n'))
                            commitVal = 1;
                        else 
                        {
                            lastBreakPoint = count;
                          
                            // Offset of the space just appended.
                            breakBufferPos = stringBuff.length() - 1;
                        }
                    }
                }

                if (commitVal == 1) 
                {
                    // Add the current line.
                    lines.addElement(stringBuff.toString());

                    // Remembered breaks belong to the finished line, so they are cleared before
                    // the next one starts.
                    lastBreakPoint = 0;
                    breakBufferPos = 0;
                    
                    // Clean out the char buff for another line.
                    stringBuff = new StringBuffer();

                    // The next line starts after the current character.
                    breakPoint = count + 1;
                }
            }
        }

        // Copied out of the Vector; every entry is a String.
        ret = new String[lines.size()];

        for (int i = 0; i < lines.size(); i++) 
        {
            ret[i] = (String)lines.elementAt(i);
        }
        
        return ret;
    }

    /**
     * Draws s from (x, y) at each glyph's advance width, then restores the caller's clip, and
     * draws nothing when g is null. Glyphs left of the clip are skipped but still move the pen.
     * Drawing stops at the first glyph that would pass the clip's right edge minus rightMargin.
     */
    public final void drawString(Graphics g, String s, int x, int y, boolean highlight) 
    {
        // handle clipping
        int clipX0 = 0;
        int clipY0 = 0;
        int clipX1 = 0;
        int clipY1 = 0;

        int xOff = x;
        int yOff = y;
        
        if (g != null) 
        {
            clipX0 = g.getClipX();
            clipY0 = g.getClipY();
            // These hold the clip's width and height, not its far corner.
            clipX1 = g.getClipWidth();
            clipY1 = g.getClipHeight();
            
            for (int i = 0; i < s.length(); i++) 
            {
                char c = s.charAt(i);
              
                int x1, y1, aw;
                int fc;
                int srcX, koff, co;
                
                // Example: clip x 0, clip width 240, rightMargin 10 and an 8-wide glyph: a glyph
                // at 222 is drawn (230 is not past 230), while one at 223 ends the string.
                if (xOff + getGlyphWidth(charIndex(c)) > ((clipX0 + clipX1) - rightMargin)) 
                {
                    break;
                }
                
                // Only the glyph's start is tested, so a glyph straddling the left clip edge is
                // skipped whole.
                if (xOff < clipX0) 
                {
                    xOff += getGlyphWidth(charIndex(c));
                    
                    continue;
                }
                
                int oldX = xOff;
                int oldY = yOff;

                // The highlight atlas is read through the same glyph table, so it has to share the
                // font image's layout.
                Image im = fontImage;
                
                if ((highlight) && (highlightImage != null)) 
                {
                    im = highlightImage;
                }
                
                x1 = xOff; y1 = yOff; aw = 0; fc = 0; srcX = 0; koff = 0; co = 0;

                // A character with no glyph and no '?' fallback draws nothing and leaves the pen
                // where it is.
                if (((fc = charIndex(c)) != -1)) 
                {
                    srcX = 0;
                    co = 0;
                    
                    glyphSearch:
                    for (int u = 0; u < glyphTable.length; u++) 
                    {
                        aw = (glyphTable[u++] >> 1) - 1;
                        koff = glyphTable[u++];
                      
                        // Follows the same group walk as getGlyphWidth, with koff, the group's
                        // second entry, as the vertical offset of the group's glyphs in the atlas.
                        if ((co + aw - 1) >= fc) 
                        {      
                            int stop = co + aw;
                      
                            for (int j = co; j < stop; j++) 
                            {
                                if (j == fc) 
                                {
                                    srcX = 0;
                                    aw = (glyphTable[u+1] - glyphTable[u]);
                                    srcX = glyphTable[u];
                                    
                                    // The clip narrows to the glyph cell and the whole atlas is
                                    // drawn shifted, so only the glyph at srcX shows. Example:
                                    // srcX 40, koff 12 and the pen at (100, 50) place the atlas at
                                    // (60, 38).
                                    g.setClip(x1, y1, aw, fontHeight);
                                    g.drawImage(im, oldX - srcX, oldY - koff, Graphics.LEFT | Graphics.TOP);
                             
                                    oldX += aw;
                                    
                                    break glyphSearch;
                                }
                                u++;
                            }
                        } 
                        else 
                        {
                            co += aw;
                            u+= aw;
                        }
                    }
                }
                
                xOff = oldX;
                yOff = oldY;
            }

            // Each glyph replaced the clip, so the one saved on entry is put back.
            g.setClip(clipX0, clipY0, clipX1, clipY1);
        }
    }

    /**
     * Draws s from index start as centered lines within width, from y + yOffset downward, stopping
     * before a line would pass y + height. Words move whole to the next line, and a word longer
     * than a line is cut. Returns the index where the second line starts, start once the last char
     * was reached, or 0 when start is already past the end. With g null nothing is drawn, but the
     * index is still computed.
     */
    public final int drawStringWrapped(Graphics g, String s, int start, int x, 
        int y, int width, int height, int yOffset, boolean highlight) 
    {
        // handle clipping
        int clipX0 = 0;
        int clipY0 = 0;
        int clipX1 = 0;
        int clipY1 = 0;
        
        if (g != null) 
        {
            clipX0 = g.getClipX();
            clipY0 = g.getClipY();
            clipX1 = g.getClipWidth();
            clipY1 = g.getClipHeight();
        }
        
        int xb = 0; //Line Width, including the current word
        int lineTextWidth = 0; //Width of the text already moved to the line
        int xc = 0; //Current word Width
        
        int lineY = y + yOffset;
        
        // True once a whole word sits in line for the current line; while it is false, an
        // overflowing word is cut where it stands.
        boolean wordCommitted = false;
        boolean eol = false;
        // Lets lastLineStartPoint record only the first line break.
        boolean captureLineStart = true;
        boolean first = true;
        int lastLineStartPoint = 0;
        
        StringBuffer string = new StringBuffer();
        StringBuffer line = new StringBuffer();
        
        for (int pos = start; pos < s.length(); pos++) 
        {
            boolean appended = false;
            
            if (pos == (s.length() - 1))
                eol = true;
            
            char c = s.charAt(pos);
       
            if (first)
            {
                first = false;
                
                // skip a leading space at the start of a line
                if ((c == ' ') && (string.length() == 0) && (line.length() == 0))
                {
                    continue;
                }
            }
            
            // A literal backslash-n pair forces a break: pending text is drawn centered, and the
            // pen moves down even when nothing was pending, which leaves a blank line.
            if ((c == '\\') && (pos + 1 < s.length()) && (s.charAt(pos + 1) == 'n')) 
            {   
                // Skips past the 'n', and sets eol if that 'n' was the last char.
                eol = (++pos == (s.length() - 1));
                
                if ((line.length() > 0) || (string.length() > 0)) 
                {
                    if (string.length() > 0) 
                    {
                        line.append(string.toString());
                        string.delete(0, string.length());
                    }

                    String text = line.toString();
                   
                    //center the line
                    int leftMargin = x + ((width >> 1) - (stringWidth(text) >> 1));
                    
                    drawText(g, text, leftMargin, lineY, highlight);
                    
                    line.delete(0, line.length());
                }
       
                // Example: y 0, yOffset 0, height 40, fontHeight 10: lines are drawn at 0, 10 and
                // 20, then lineY 30 plus 10 reaches 40 and drawing stops.
                lineY += fontHeight;
                xb = 0;
                xc = 0;
                wordCommitted = false;
                first = true;
                
                if (captureLineStart) 
                {
                    if (eol)
                        lastLineStartPoint = start;
                    else
                        lastLineStartPoint = pos + 1;
                    
                    captureLineStart = false;
                }
                
                // stop when the next line would pass the bottom of the area
                if (lineY + fontHeight >= y + height) 
                {
                    break;
                }
            }
            else 
            {
                int charWidth = getGlyphWidth(charIndex(c));

                // Only a non-space char can end a line, and only if the line would reach width, so
                // a space is appended even past width.
                if ((xb + charWidth >= width) && (c != ' ')) 
                {
                    if (eol) 
                    {
                        // At the last char, the scan rewinds to the start of the unfinished word
                        // so that the word moves whole onto the next line. A word that already
                        // starts its line is cut before its last two chars instead.
                        if (line.length() == 0)
                        {
                            line.append(string.toString().substring(0, string.length() - 1));
                            lineTextWidth = stringWidth(line.toString());
                            string.delete(0, string.length() - 1);
                        }
                        // pos moves back to the unfinished word's first char and c becomes that
                        // char. The drawing step below puts c into the emptied word buffer, and
                        // the loop's pos++ resumes at the word's second char.
                        pos = pos - string.length();
                        string.delete(0, string.length());
                        xc = 0;
                        c = s.charAt(pos);
                        eol = false;
                        appended = false;
                        wordCommitted = true;
                    }
                }
                else 
                {
                    string.append(c);
                    xc += charWidth;
                    xb += charWidth;
                
                    appended = true;
       
                    // A space or the last char completes a word, which then moves into line.
                    if ((c == ' ') || eol) 
                    {
                        line.append(string.toString());
                        string.delete(0, string.length());
                  
                        lineTextWidth = xb;
                        xc = 0;  
                        
                        wordCommitted = true;
                    }
                }
           
                // The line overflowed before any whole word was placed, so the partial word goes
                // into line and is cut at this char.
                if (!appended && !wordCommitted) 
                {
                    for (int i = 0; i < string.length(); i++) 
                    {
                        line.append(string.charAt(i));
                    }
              
                    string.delete(0, string.length());

                    lineTextWidth = xb;
                    xc = 0;
                }

                // Emits a line when a char did not fit or the text ended.
                if (!appended || eol) 
                {
                    // Edge spaces are trimmed, and their width is taken off lineTextWidth so that
                    // centering uses only the visible text.
                    if (line.charAt(line.length() - 1) == ' ') 
                    {
                        line.delete(line.length() - 1, line.length());
                        lineTextWidth -= spaceWidth;
                    }
              
                    if (line.charAt(0) == ' ')
                    {
                        line.delete(0, 1);
                        lineTextWidth -= spaceWidth;
                    }

                    //center the line
                    int leftMargin = x + ((width >> 1) - (lineTextWidth >> 1));
                   
                    // Centering example: x 0, width 100 and lineTextWidth 40 give leftMargin 50 -
                    // 20 = 30.
                    drawText(g, line.toString(), leftMargin, lineY, highlight);
             
                    lineY += fontHeight;
              
                    line.delete(0, line.length());
                    // The char that did not fit starts the next line's word, after any carried
                    // partial word, and xb restarts at that word's width.
                    string.append(c);
                
                    xc += charWidth;
                    xb = xc;
                    
                    if (captureLineStart) 
                    {
                        if (eol)
                            lastLineStartPoint = start;
                        else
                            lastLineStartPoint = pos - string.length();
                        
                        captureLineStart = false;
                    }

                    if (c == ' ') 
                    {
                        line.append(string.toString());
                        
                        string.delete(0, string.length());

                        lineTextWidth = xb;
                        xc = 0;
                    }
                
                    wordCommitted = false;
                    first = true;
                    
                    // stop when the next line would pass the bottom of the area
                    if (lineY + fontHeight >= y + height) 
                    {
                        break;
                    }
                }
            }
        }
 
        // Reaching the last char means the text is finished, so start is returned unchanged.
        if (eol)
            lastLineStartPoint = start;
        
        if (g != null) 
            g.setClip(clipX0, clipY0, clipX1, clipY1);
        
        return lastLineStartPoint;
    }
    
    /**
     * The single drawing path used by drawStringWrapped; it adds nothing to drawString.
     */
    public final void drawText(Graphics g, String s, int x, int y, 
        boolean highLightText) 
    {
        drawString(g, s, x , y , highLightText);
    }

    /**
     * Returns drawStringWrapped's resume index. Example: spaceWidth 6 turns the area into x + 3
     * and width - 6.
     */
    public final int drawStringCentered(Graphics g, String s, int start, int x, 
        int y, int width, int height, int yOffset, boolean highlight, boolean center) 
    {
        // inset by half a space on each side; the text is always drawn highlighted
        return drawStringWrapped(g, s, start, x + (spaceWidth >> 1), y, width - spaceWidth, height, yOffset, true);
    }
  
    // Rethrows any exception unchecked, so loadFont need not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Java's type inference picks RuntimeException for T at the call site, so checked
        // exceptions pass through undeclared. The cast checks nothing at run time.
        throw (T) thrown;
    }

    /**
     * The atlas that drawString draws glyph cells from.
     */
    private Image fontImage;
    /**
     * Optional second atlas, drawn in place of fontImage when highlighting is requested.
     */
    private Image highlightImage;
}
