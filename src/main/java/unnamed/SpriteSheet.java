/*
 * Loads a sprite table and one image per sheet, then draws a sprite by clipping to a region of its
 * sheet. loadData reads a little-endian 16-bit sprite count, an image count and fixed-size entries
 * from /name.bin. The constructor then loads name0.png, name1.png and so on. draw needs both
 * arrays filled first.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet{
	private byte[] spriteData;
	private Image[] images;

	private int spriteCount;
	private byte imageCount;
	private int entrySize;

	private void loadData(String name){
		try{
			InputStream in;
			if((in = this.getClass().getResourceAsStream("/" + name + ".bin")) == null){
				System.err.println("Leveldata in: '" + name 
						+ ".bin' could not be opened");
				return;
			}

			spriteCount = in.read() & 255;
			spriteCount |= in.read() << 8;
			imageCount = (byte) in.read();
			// Top bits of the two offset bytes address four images; more need a seventh byte for
			// the higher index bits.
			if(imageCount <= 4){
				entrySize = 6;
			}else{
				entrySize = 7;
			}
			spriteData = new byte[spriteCount*entrySize];
			TileMap.readStream(in, spriteData);
			in.close();
		}catch(Exception e){
			System.err.println("Leveldata in: '" + name + ".bin' could not be opened");
		}
	}
	
	public SpriteSheet(String texture){
		loadData(texture);
		
		images = new Image[imageCount];
		for(int i = 0; i < imageCount; i++){
			String imageName = "/" + texture + Long.toString(i) + ".png";
			try{
				images[i] = Image.createImage(imageName);
			}catch(Exception e){
				// A failed image ends loading, leaving later slots null.
				if(images[i] == null){
					System.err.println("LoadPic failed");
					return;
				}
			}
		}
	}

	public int getOffsetX(int index){
		// Sign-extends the low 7 bits and negates: byte 0x05 gives -5, byte 0x7F gives 1.
		return - ((byte) (spriteData[index*entrySize + 4] << 1)>>1);
	}
	
	public int getOffsetY(int index){
		return -((byte)(spriteData[index*entrySize + 5]<<1)>>1);
	}
	
	public int getWidth(int index){
		return spriteData[index*entrySize + 2] & 127;
	}
	
	public int getHeight(int index){
		return spriteData[index*entrySize + 3] & 127;
	}
	
	public void draw(Graphics g, int index, int x, int y){
		if(index >= spriteCount){
			System.err.println("Spritenumber too large.");
			return;
		}
		
		int offset = index*entrySize;
		byte widthByte = spriteData[offset + 2];
		byte heightByte = spriteData[offset + 3];
		// Bit 7 of the width byte and bit 7 of the height byte form a 2-bit value that drawing
		// does not use.
		int spriteWidth = widthByte & 127;
		int spriteHeight = heightByte & 127;
		
		if(spriteWidth <= 0){
			return;
		}
		
		//Determine image id
		byte offsetXByte = spriteData[offset + 4];
		byte offsetYByte = spriteData[offset + 5];
		// Bit 7 of the x-offset byte is index bit 0 and bit 7 of the y-offset byte is bit 1; e.g.
		// bytes 0x85 and 0x05 pick image 1.
		int imageIndex = (offsetXByte >>> 7 & 1) | (offsetYByte >>> 6 & 2);
		if(entrySize == 7){
			imageIndex |= (spriteData[offset + 6] << 2);
		}
		int offsetX = -((byte)(offsetXByte<<1)>>1);
		int offsetY= -((byte)(offsetYByte<<1)>>1);
	
		int xt = x + offsetX;
		int yt = y + offsetY;
		
		int xPos =  xt;
		int yPos = yt;
		// Parts left of or above zero are cut from the clip so it starts on screen.
		if(xt < 0){
			spriteWidth += xt;
			xPos = 0;
		}
		if(yt < 0){
			spriteHeight += yt;
			yPos = 0;
		}
		if(yPos + spriteHeight >TileMap.screenHeight){
			spriteHeight = 208 - yPos;
		}
		if(xPos + spriteWidth > TileMap.screenWidth){
			spriteWidth = 176 - xPos;
		}
		g.setClip(xPos, yPos, spriteWidth, spriteHeight);
		int baseX = (spriteData[offset + 0] & 0xFF);
		int baseY = (spriteData[offset + 1] & 0xFF);
		// Shifting by the region's origin puts that sheet pixel at (xt, yt); the clip hides the
		// rest of the sheet.
		g.drawImage(images[imageIndex],
				xt - baseX, yt - baseY, 0);
	}
}
