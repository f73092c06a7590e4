package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Records draw commands into one short array and replays them in insertion order; there is no
 * bounds check, so overflowing the 300 slots throws.
 */
public class SpriteBatch{
	/**
	 * SpriteId, positionX, positionY
	 * -LineOrNumber, RenderType, x, y, alignX, alignY, (valueOrDigits, (zeroFill))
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
	
	public void addText(short x, short y, short alignX,
			short alignY, short lineOrNumber, short valueOrDigits, short zeroFill){
		// lineOrNumber is stored negated so drawAll sees a negative first slot, and drawAll passes
		// this negated value on; -0x4000 marks 0, which cannot be told apart from a sprite id by sign.
		short first = lineOrNumber == 0 ? -0x4000 : (short) -lineOrNumber;
		// Negative valueOrDigits and zeroFill are not stored: both negative gives a 6-slot text line
		// (type 4), only zeroFill negative a 7-slot line with a value (type 5), otherwise an 8-slot
		// number (type 6).
		if(valueOrDigits < 0 && zeroFill < 0){
			data[size + 0] = first;
			data[size + 1] = 4;
			data[size + 2] = x;
			data[size + 3] = y;
			data[size + 4] = alignX;
			data[size + 5] = alignY;
			size += 6;
		}else if(zeroFill < 0){
			data[size + 0] = first;
			data[size + 1] = 5;
			data[size + 2] = x;
			data[size + 3] = y;
			data[size + 4] = alignX;
			data[size + 5] = alignY;
			data[size + 6] = valueOrDigits;
			size += 7;
		}else{
			data[size + 0] = first;
			data[size + 1] = 6;
			data[size + 2] = x;
			data[size + 3] = y;
			data[size + 4] = alignX;
			data[size + 5] = alignY;
			data[size + 6] = valueOrDigits;
			data[size + 7] = zeroFill;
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
				// -0x4000 stands for 0: the first text line or the number 0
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
