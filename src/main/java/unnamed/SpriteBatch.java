package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Records draw commands into one short array and replays them in insertion order; there is no
 * bounds check, so overflowing the 300 slots throws.
 */
public class SpriteBatch{
	/**
	 * SpriteId, positionX, positionY
	 * -ColorIndex, RenderType, SpriteId, tX, tY, flipScale, (scaleX, (scaleY))
	 */
	private short[] data = new short[100*3];
	
	public int size;

	public SpriteBatch(){
		size = 0;
	}
	
	/**
	 * A plain sprite takes 3 slots; its non-negative id is what lets drawAll tell it from a render
	 * command.
	 */
	public void addSprite(short spriteId, short x, short y){
		if(spriteId < 0){
			System.err.println("Negative Spritenumber");
			return;
		}
		data[size  + 0] = spriteId;
		data[size  + 1] = x;
		data[size  + 2] = y;
		size += 3;
	}
	
	public void addTransformedSprite(short spriteID, short tX, short tY, 
			short flipScale, short colorIndex, short scaleX, short scaleY){
		// Negative scale values are not stored, so both negative gives a 6-slot record (type 4),
		// only scaleY negative gives 7 (type 5), otherwise 8 (type 6).
		if(scaleX < 0 && scaleY < 0){
			// The color index is stored negated so drawAll sees a negative first slot; drawAll
			// then passes this negated value on as the color.
			data[size + 0] = colorIndex == 0 ? -0x4000 : (short) -colorIndex;
			data[size + 1] = 4;
			data[size + 2] = spriteID;
			data[size + 3] = tX;
			data[size + 4] = tY;
			data[size + 5] = flipScale;
			size += 6;
		}else if(scaleY < 0){
			data[size + 0] = colorIndex == 0 ? -0x4000 : (short) -colorIndex;
			data[size + 1] = 5;
			data[size + 2] = spriteID;
			data[size + 3] = tX;
			data[size + 4] = tY;
			data[size + 5] = flipScale;
			data[size + 6] = scaleX;
			size += 7;
		}else{
			// -0x4000 marks color index 0, which cannot be told apart from a sprite id by sign
			if(colorIndex == 0){
				data[size + 0] = -0x4000;
			}else{
				data[size + 0] = (short) -colorIndex;
			}
			data[size + 1] = 6;
			data[size + 2] = spriteID;
			data[size + 3] = tX;
			data[size + 4] = tY;
			data[size + 5] = flipScale;
			data[size + 6] = scaleX;
			data[size + 7] = scaleY;
			size += 8;
		}
	}
	
	public void drawAll(Graphics g, SpriteSheet sprites){
		for(int it = 0; it < size;){
			// A first slot of 0 or more is a sprite id; a negative one starts a typed command.
			short spriteIndex = data[it];
			if(spriteIndex > -1){
				sprites.draw(g, spriteIndex, data[it + 1], data[it + 2]);
				it += 3;
			}else{
				// -0x4000 stands for color index 0, the first text line or the number 0
				if(spriteIndex == -0x4000){
					spriteIndex = 0x0;
				}
				short renderCommand = data[++it];
				switch (renderCommand) {
				case 4:
					TextRenderer.drawLine(g, data[it + 1], data[it + 2], data[it + 3], data[it + 4], spriteIndex);
					it += 5;
					break;
				case 5:
					TextRenderer.drawLineWithValue(g, data[it + 1], data[it + 2], data[it + 3], data[it + 4], spriteIndex, data[it + 5]);
					it+= 6;
					break;
				case 6:
					TextRenderer.drawNumber(g, data[it + 1], data[it + 2], data[it + 3], data[it + 4], spriteIndex, data[it + 5], data[it + 6]);
					it += 7;
					break;
					
				// An unknown type only advances past the type slot, so later records are read out
				// of alignment.
				default:
					break;
				}
			}
		}
	}
	
	public void clear(){
		size = 0;
	}
}
