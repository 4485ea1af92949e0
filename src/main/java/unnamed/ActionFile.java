/*
 * Parses a binary animation table and draws from it: cell rectangles per image, frames whose parts
 * each place one cell with a transform and offset plus boxes, and sequences of frame ids with
 * per-step offsets and flags. All three loaders funnel into read, which consumes the fields in one
 * fixed order, so the stream must match that order field for field. Drawing resolves a sequence
 * step to a frame, each part of the frame to a cell, and the cell to a region of its image,
 * mirroring around width when flip is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionFile {
   public byte imageCount;
   /**
    * cellCounts[i] is the cell total of image i; drawFrame also uses it to bound a part's cell
    * index.
    */
   public short[] cellCounts;
   public Cell[][] cells;
   public short frameCount;
   public Frame[] frames;
   public short sequenceCount;
   public FrameSequence[] sequences;
   public int width;
   public int height;
   public Image[] images;

   /**
    * Image i comes from imagePaths[i], so the path order must match the image indexes stored in
    * frame parts.
    */
   public static ActionFile load(String path, String[] imagePaths) {
      Image[] imgs = new Image[imagePaths.length];

      for(int i = 0; i < imagePaths.length; ++i) {
         imgs[i] = Draw.loadImage(imagePaths[i]);
      }

      return loadFromPath(path, imgs);
   }

   /**
    * Any decoding or parsing exception is logged and turned into null, so callers must test for
    * null.
    */
   public static ActionFile loadBytes(byte[] bytes, Image[] images) {
      try {
         byte[] decoded = Decoder.decode(bytes);
         return read(new ByteArrayInputStream(decoded), images);
      } catch (Exception e) {
         Draw.logError(e);
         return null;
      }
   }

   /**
    * The resource is looked up through String's class, so a leading '/' resolves from the
    * classpath root; Exceptions give null, but Errors raised while parsing still propagate.
    */
   public static ActionFile loadFromPath(String actionPath, Image[] images) {
      try {
         System.out.println("loading actionFile = " + actionPath);
         return read(Draw.prepareStream("".getClass().getResourceAsStream(actionPath)), images);
      } catch (Exception e) {
         Draw.logError(e);
         return null;
      }
   }

   /**
    * Read order: image count; per image a cell count and 6-byte cells; frame count and frames;
    * width and height as unsigned bytes; sequence count and sequences. Any failure, the
    * image-count check included, is rethrown unchanged.
    */
   private static ActionFile read(InputStream in, Image[] images) {
      try {
         ActionFile act = new ActionFile();
         DataInputStream data = new DataInputStream(in);
         act.imageCount = data.readByte();
         if (act.imageCount != images.length) {
            throw new Exception("Action Image Num Error");
         } else {
            act.cellCounts = new short[act.imageCount];
            act.cells = new Cell[act.imageCount][];

            int j;
            for(int i = 0; i < act.imageCount; ++i) {
               act.cellCounts[i] = data.readShort();
               act.cells[i] = new Cell[act.cellCounts[i]];

               for(j = 0; j < act.cellCounts[i]; ++j) {
                  act.cells[i][j] = new Cell();
                  act.cells[i][j].x = data.readShort();
                  act.cells[i][j].y = data.readShort();
                  // Masking reads the byte as unsigned, so a stored -1 becomes 255.
                  act.cells[i][j].width = data.readByte() & 255;
                  act.cells[i][j].height = data.readByte() & 255;
               }
            }

            act.frameCount = data.readShort();
            act.frames = new Frame[act.frameCount];

            for(int i = 0; i < act.frameCount; ++i) {
               int partCount = data.readByte() & 255;
               act.frames[i] = new Frame((short)partCount);
               Frame frame = act.frames[i];

               for(j = 0; j < frame.partCount; ++j) {
                  // Each part is 8 bytes: image index byte, cell index short, transform byte, then
                  // the x and y offsets as shorts.
                  frame.imageIndex[j] = data.readByte();
                  frame.cellIndex[j] = data.readShort();
                  frame.transform[j] = data.readByte();
                  frame.offsetX[j] = data.readShort();
                  frame.offsetY[j] = data.readShort();
               }

               // An optional box is a one-byte flag followed by four shorts only when true; when
               // false the box keeps whatever Frame set up.
               boolean hasAltBox = data.readBoolean();
               if (hasAltBox) {
                  frame.altBox.x = data.readShort();
                  frame.altBox.y = data.readShort();
                  frame.altBox.width = data.readShort();
                  frame.altBox.height = data.readShort();
               }

               boolean hasBox = data.readBoolean();
               if (hasBox) {
                  frame.box.x = data.readShort();
                  frame.box.y = data.readShort();
                  frame.box.width = data.readShort();
                  frame.box.height = data.readShort();
               }

               frame.hitBox.x = data.readShort();
               frame.hitBox.y = data.readShort();
               frame.hitBox.width = data.readShort();
               frame.hitBox.height = data.readShort();
            }

            act.width = data.readByte() & 255;
            act.height = data.readByte() & 255;
            act.sequenceCount = data.readShort();
            act.sequences = new FrameSequence[act.sequenceCount];

            for(int i = 0; i < act.sequenceCount; ++i) {
               int frameCount = data.readByte() & 255;
               act.sequences[i] = new FrameSequence((short)frameCount);
               FrameSequence seq = act.sequences[i];

               for(j = 0; j < seq.frameCount; ++j) {
                  seq.frameIds[j] = data.readShort();
                  seq.offsetXs[j] = data.readShort();
                  seq.offsetYs[j] = data.readShort();
                  // Bit 0 sets hitFlags, and activeFlags needs flags >> 1 to be positive: 1 gives
                  // hit only, 2 active only, 3 both, while -128 shifts to -64 and gives neither.
                  byte flags = data.readByte();
                  seq.activeFlags[j] = flags >> 1 > 0;
                  seq.hitFlags[j] = (flags & 1) > 0;
               }

               seq.loop = data.readBoolean();
            }

            data.close();
            in.close();
            act.images = images;
            return act;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void setImage(int i, Image img) {
      this.images[i] = img;
   }

   /**
    * With flip, each x offset is mirrored: width 64, offset 10 and cell width 20 give 64 - 10 - 20
    * = 34, so a part covering 10..30 now covers 34..54; y stays and the transform goes through
    * Draw.flipTransform.
    */
   public void drawFrame(Graphics g, Frame frame, int x, int y, boolean flip) {
      if (frame != null) {
         for(int i = 0; i < frame.partCount; ++i) {
            byte imageIndex = frame.imageIndex[i];
            short cellIndex = frame.cellIndex[i];
            // Only upper bounds are tested; a part pointing past the loaded images or cells is
            // skipped rather than drawn.
            if (imageIndex < this.imageCount && cellIndex < this.cellCounts[imageIndex]) {
               Cell cell = this.cells[imageIndex][cellIndex];
               int offsetX = frame.offsetX[i];
               int transform = frame.transform[i];
               if (flip) {
                  offsetX = -frame.offsetX[i] - cell.width + this.width;
                  transform = Draw.flipTransform(frame.transform[i]);
               }

               Draw.drawRegion(g, this.images[imageIndex], cell.x, cell.y, cell.width, cell.height, transform, x + offsetX, y + frame.offsetY[i]);
            }
         }

      }
   }

   public void drawFrameById(Graphics g, int frameId, int x, int y, boolean flip) {
      this.drawFrame(g, this.frames[frameId], x, y, flip);
   }

   /**
    * Indexes are clamped, not wrapped: step 7 of a 5-step sequence draws step 4, and -3 draws step
    * 0.
    */
   public void drawSequenceFrame(Graphics g, int sequenceIndex, int frameIndex, int x, int y, boolean flip) {
      if (sequenceIndex < 0) {
         sequenceIndex = 0;
      } else if (sequenceIndex >= this.sequences.length) {
         sequenceIndex = this.sequences.length - 1;
      }

      if (frameIndex < 0) {
         frameIndex = 0;
      } else if (frameIndex >= this.sequences[sequenceIndex].frameIds.length) {
         frameIndex = this.sequences[sequenceIndex].frameIds.length - 1;
      }

      this.drawFrame(g, this.frames[this.sequences[sequenceIndex].frameIds[frameIndex]], x, y, flip);
   }

   public void drawSequenceWrapped(Graphics g, int sequenceIndex, int frameIndex, int x, int y, boolean flip) {
      if (sequenceIndex < 0) {
         sequenceIndex = 0;
      } else if (sequenceIndex >= this.sequences.length) {
         sequenceIndex = this.sequences.length - 1;
      }

      // Wraps instead of clamping: in a 5-step sequence, frame index 7 and -7 both draw step 2.
      frameIndex = Math.abs(frameIndex) % this.sequences[sequenceIndex].frameIds.length;
      this.drawFrame(g, this.frames[this.sequences[sequenceIndex].frameIds[frameIndex]], x, y, flip);
   }

   /**
    * Flipping changes only the new Cell: x 5 and width 10 in a 64-wide file give 64 - 5 - 10 = 49.
    */
   public Cell getBox(Frame frame, boolean flip) {
      Cell cell = new Cell(frame.box);
      if (flip) {
         cell.x = -cell.x - cell.width + this.width;
      }

      return cell;
   }

   public Cell getHitBox(Frame frame, boolean flip) {
      Cell cell = new Cell(frame.hitBox);
      if (flip) {
         cell.x = -cell.x - cell.width + this.width;
      }

      return cell;
   }

   public int getSequenceWidth(int sequenceIndex) {
      return this.getMaxFrameWidth(this.sequences[sequenceIndex]);
   }

   /**
    * Uses the widest hit box among the steps, not the drawn cells, and ignores step offsets; an
    * empty sequence gives 0.
    */
   public int getMaxFrameWidth(FrameSequence seq) {
      int maxW = 0;

      for(int i = 0; i < seq.frameCount; ++i) {
         Frame frame = this.frames[seq.frameIds[i]];
         if (frame.hitBox.width > maxW) {
            maxW = frame.hitBox.width;
         }
      }

      return maxW;
   }

   /**
    * The unchecked cast lets a checked Throwable escape without a throws clause; the
    * RuntimeException return type only lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }
}
