package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionFile {
   public byte imageCount;
   public short[] partCounts;
   public Cell[][] cells;
   public short partNum;
   public Frame[] parts;
   public short seqNum;
   public FrameSequence[] sequences;
   public int baseX;
   public int baseY;
   public Image[] images;

   public static ActionFile load(String path, String[] imagePaths) {
      Image[] imgs = new Image[imagePaths.length];

      for(int i = 0; i < imagePaths.length; ++i) {
         imgs[i] = Draw.loadImage(imagePaths[i]);
      }

      return loadFromPath(path, imgs);
   }

   public static ActionFile loadBytes(byte[] bytes, Image[] images) {
      try {
         byte[] decoded = Decoder.decode(bytes);
         ActionFile ret = read(new ByteArrayInputStream(decoded), images);
         return ret;
      } catch (Exception e) {
         Draw.logError(e);
         return null;
      }
   }

   public static ActionFile loadFromPath(String actionPath, Image[] images) {
      try {
         System.out.println("loading actionFile = " + actionPath);
         ActionFile ret = read(Draw.prepareStream("".getClass().getResourceAsStream(actionPath)), images);
         return ret;
      } catch (Exception e) {
         Draw.logError(e);
         return null;
      }
   }

   private static ActionFile read(InputStream in, Image[] images) {
      try {
         ActionFile act = new ActionFile();
         DataInputStream data = new DataInputStream(in);
         act.imageCount = data.readByte();
         if (act.imageCount != images.length) {
            throw new Exception("Action Image Num Error");
         } else {
            act.partCounts = new short[act.imageCount];
            act.cells = new Cell[act.imageCount][];

            int j;
            for(int i = 0; i < act.imageCount; ++i) {
               act.partCounts[i] = data.readShort();
               act.cells[i] = new Cell[act.partCounts[i]];

               for(j = 0; j < act.partCounts[i]; ++j) {
                  act.cells[i][j] = new Cell();
                  act.cells[i][j].x = data.readShort();
                  act.cells[i][j].y = data.readShort();
                  act.cells[i][j].width = data.readByte() & 255;
                  act.cells[i][j].height = data.readByte() & 255;
               }
            }

            act.partNum = data.readShort();
            act.parts = new Frame[act.partNum];

            for(int i = 0; i < act.partNum; ++i) {
               int partCount = data.readByte() & 255;
               act.parts[i] = new Frame((short)partCount);
               Frame part = act.parts[i];

               for(j = 0; j < part.partCount; ++j) {
                  part.partIndex[j] = data.readByte();
                  part.partNum[j] = data.readShort();
                  part.transform[j] = data.readByte();
                  part.offsetX[j] = data.readShort();
                  part.offsetY[j] = data.readShort();
               }

               boolean hasAltBox = data.readBoolean();
               if (hasAltBox) {
                  part.altBox.x = data.readShort();
                  part.altBox.y = data.readShort();
                  part.altBox.width = data.readShort();
                  part.altBox.height = data.readShort();
               }

               boolean hasBox = data.readBoolean();
               if (hasBox) {
                  part.box.x = data.readShort();
                  part.box.y = data.readShort();
                  part.box.width = data.readShort();
                  part.box.height = data.readShort();
               }

               part.hitBox.x = data.readShort();
               part.hitBox.y = data.readShort();
               part.hitBox.width = data.readShort();
               part.hitBox.height = data.readShort();
            }

            act.baseX = data.readByte() & 255;
            act.baseY = data.readByte() & 255;
            act.seqNum = data.readShort();
            act.sequences = new FrameSequence[act.seqNum];

            for(int i = 0; i < act.seqNum; ++i) {
               int frameCount = data.readByte() & 255;
               act.sequences[i] = new FrameSequence((short)frameCount);
               FrameSequence seq = act.sequences[i];

               for(j = 0; j < seq.frameCount; ++j) {
                  seq.frameIds[j] = data.readShort();
                  seq.durations[j] = data.readShort();
                  seq.speeds[j] = data.readShort();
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

   public void drawPart(Graphics g, Frame part, int x, int y, boolean flip) {
      if (part != null) {
         for(int i = 0; i < part.partCount; ++i) {
            byte partIndex = part.partIndex[i];
            short partNum = part.partNum[i];
            if (partIndex < this.imageCount && partNum < this.partCounts[partIndex]) {
               Cell cell = this.cells[partIndex][partNum];
               int offsetX = part.offsetX[i];
               int transform = part.transform[i];
               if (flip) {
                  offsetX = -part.offsetX[i] - cell.width + this.baseX;
                  transform = Draw.flipTransform(part.transform[i]);
               }

               Draw.drawRegion(g, this.images[partIndex], cell.x, cell.y, cell.width, cell.height, transform, x + offsetX, y + part.offsetY[i]);
            }
         }

      }
   }

   public void drawPartIndex(Graphics g, int partIndex, int x, int y, boolean flip) {
      this.drawPart(g, this.parts[partIndex], x, y, flip);
   }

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

      this.drawPart(g, this.parts[this.sequences[sequenceIndex].frameIds[frameIndex]], x, y, flip);
   }

   public void drawSequenceWrapped(Graphics g, int sequenceIndex, int frameIndex, int x, int y, boolean flip) {
      if (sequenceIndex < 0) {
         sequenceIndex = 0;
      } else if (sequenceIndex >= this.sequences.length) {
         sequenceIndex = this.sequences.length - 1;
      }

      frameIndex = Math.abs(frameIndex) % this.sequences[sequenceIndex].frameIds.length;
      this.drawPart(g, this.parts[this.sequences[sequenceIndex].frameIds[frameIndex]], x, y, flip);
   }

   public Cell getBox(Frame part, boolean flip) {
      Cell cell = new Cell(part.box);
      if (flip) {
         cell.x = -cell.x - cell.width + this.baseX;
      }

      return cell;
   }

   public Cell getHitBox(Frame part, boolean flip) {
      Cell cell = new Cell(part.hitBox);
      if (flip) {
         cell.x = -cell.x - cell.width + this.baseX;
      }

      return cell;
   }

   public int getSequenceHeight(int sequenceIndex) {
      return this.getPartHeight(this.sequences[sequenceIndex]);
   }

   public int getPartHeight(FrameSequence seq) {
      int maxW = 0;

      for(int i = 0; i < seq.frameCount; ++i) {
         Frame p = this.parts[seq.frameIds[i]];
         if (p.hitBox.width > maxW) {
            maxW = p.hitBox.width;
         }
      }

      return maxW;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }
}
