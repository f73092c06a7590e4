package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer extends TileMap{
	private static int tileX, tileY, lastTileX, lastTileY;
	public static int mode;
	public static Image buffer = null;
	public static Graphics bufferGraphics;
	private static short[] drawnLayer;
	public static boolean needsRedraw;

	/**
	 * The buffer is one tile larger than the aligned screen in each direction, so a partly
	 * scrolled row and column still fit.
	 */
	public static void createBuffer(){
		// Запомнить переменные
		int tilesWide = bufferCols;
		int tilesHigh = bufferRows;
		// The old arrays are dropped before allocating new ones so both pairs are never held at
		// once.
		drawnTiles = null;
		drawnLayer = null;
		needsRedraw = true;
		// Создать изменяемый буфер
		try{
			buffer = Image.createImage(alignedScreenWidth + tileW, 
					alignedScreenHeight + tileH);
		}catch (NullPointerException e){
		}
		bufferGraphics = buffer.getGraphics();
		// Создать массивы для хранения id и тайлов обоих слоев
		drawnTiles = new short[tilesWide * tilesHigh];
		drawnLayer = new short[tilesWide * tilesHigh];
		// Заполнить массивы соответсвующими пустыми тайлами
		for (int i = 0; i < (tilesWide * tilesHigh); i++){
			drawnTiles[i] = -1;
			drawnLayer[i] = -1;
		}
	}
	
	public static void redrawAll(){
		int tilesWide = bufferCols;
		int tilesHigh = bufferRows;
		needsRedraw = false;
		//Координаты левого верхнего тайла
		tileX = viewX / tileW;
		tileY = viewY / tileH;

		int endX = tileX + tilesWide; //Координаты правого нижнего тайла
		if (endX > mapCols) endX = mapCols; //Не выходить за границы карты
		int endY = tileY + tilesHigh;
		if (endY > mapRows) endY = mapRows;
		int col, colStart, row, rowStart;

		// Below mode 2 the buffer wraps, so a map tile goes to buffer cell tileX % bufferCols; e.g.
		// tileX 13 with 11 columns lands in column 2. Otherwise drawing starts at cell 0.
		if (mode < 2){
			colStart = tileX % tilesWide;
			rowStart = tileY % tilesHigh;
		}else{
			colStart = rowStart = 0;
		}

		row = rowStart;
		col = colStart;
		for (int i = tileX; i < endX; i++){
			row = rowStart;
			for (int h = tileY; h < endY; h++){
				drawCell(i, h, col, row);
				row++;
				if (row == tilesHigh) row = 0;
			}
			col++;
			if (col == tilesWide) col = 0;
		}
		//Запоминаем координаты верхнего левого тайла
		lastTileX = tileX;
		lastTileY = tileY;
	}

	public static void updateScroll(){
		int beginX = 0, endX = -1, beginY = -1, endY = 0;
		boolean addedCols = false;
		boolean removedCols = false;
		boolean addedRows = false;
		boolean removedRows = false;

		//Координаты левого верхнего тайла
		tileX = viewX / tileW;
		tileY = viewY / tileH;
		// Negative tile coordinates would give negative remainders and invalid buffer indices, so
		// scrolling is skipped.
		if (tileX < 0 || tileY < 0) return;
		int col = tileX % bufferCols; //Столбец и колонка для буффера
		int row = tileY % bufferRows;
		int endCY;
		if (lastTileX != tileX){
			//Проходим по блоку колоннок от tileX - lastTileX до tileX + bufferCols
			if (lastTileX < tileX){
				beginX = lastTileX + bufferCols;
				endX = tileX - lastTileX;
				removedCols = true;
			}else{
				endX = lastTileX - tileX;
				beginX = tileX;
				addedCols = true;
			}
			// endX becomes an absolute column: beginX plus the number of columns shifted.
			endX += beginX;
			//Проходим по всему видимому диапазону строк
			endY = tileY + bufferRows;
			if (endX > mapCols) endX = mapCols;
			if (endY > mapRows) endY = mapRows;
			for (int i = tileX; i < endX; i++){
				//Рисуем, либо новые ячейки, либо все (для проверки изменения id)
				if ((removedCols && i >= beginX) || addedCols){
					row = tileY % bufferRows;
					for (int h = tileY; h < endY; h++){
						drawCell(i, h, col, row);
						row++;
						if (row == bufferRows) row = 0;
					}
				}
				col++;
				if (col == bufferCols) col = 0;
			}
		}
		if (lastTileY != tileY){
			//Проходим по блоку строк от tileY - lastTileY до tileY + bufferRows
			if (lastTileY < tileY){
				beginY = lastTileY + bufferRows;
				endCY = tileY - lastTileY;
				removedRows = true;
			}else{
				endCY = lastTileY - tileY;
				beginY = tileY;
				addedRows = true;
			}
			//Временная переменная для начального столбца
			int begin = tileX;
			//Начало и конец зависит от сдвига по горизонтали
			if (lastTileX > tileX){
				begin = endX;
			}
			endX = tileX + bufferCols;
			if (lastTileX < tileX){
				endX = beginX;
			}
			endCY += beginY;
			if (endX > mapCols) endX = mapCols;
			if (endCY > mapRows) endCY = mapRows;
			//Проходим по всему видимому диапазону столбцов
			// The buffer column of begin: the horizontal pass stops short of it at the map's edge.
			col = begin % bufferCols;
			for (int i = begin; i < endX; i++){
				row = tileY % bufferRows;
				for (int h = tileY; h < endCY; h++){
					//Рисуем, либо новые ячейки, либо все (для проверки изменения id)
					if ((removedRows && h >= beginY) || addedRows){
						drawCell(i, h, col, row);
					}
					row++;
					if (row == bufferRows) row = 0;
				}
				col++;
				if (col == bufferCols) col = 0;
			}
		}
		//Запоминаем координаты верхнего левого тайла
		lastTileX = tileX;
		lastTileY = tileY;
	}

	private static void drawCell(int icol, int irow, int col, int row){
		int layerFrame = -1, layerIndex = -1;
		int layData = -1;
		// id indexes the whole map, buffId the wrapping buffer.
		int id = icol + (irow * mapCols);
		int buffId = col + (row * bufferCols);
		int tileId;
		//frame and data
		int frame, data;
		// Byte tiles keep the frame in the top 2 bits and the index in the low 6; wide tiles use
		// the top 2 of 16 bits and the low 14.
		if (byteMode){
			tileId = mapTiles[id] & 0xFF;
			frame = tileId >>> 6;
			data = tileId & 0x3F;
		}else{
			tileId = tileIdsWide[id] & 0xFFFF;
			frame = tileId >>> 14;
			data = tileId & 0x3FFF;
		}

		//Получаем id нужного слоя, если есть флаг рисования обоих слоев
		if (hasBackground)
			if (layerIsByte){
				layData = layerData[id] & 0xFF;
				layerFrame = layData >>> 6;
				layerIndex = layData & 0x3F;
			}else{
				layData = layerShorts[id] & 0xFFFF;
				layerFrame = layData >>> 14;
				layerIndex = layData & 0x3FFF;
			}
		//Если совпадают тайл и слой - не перерисовываем
		if (hasBackground){
			if (drawnTiles[buffId] == tileId && drawnLayer[buffId] == layData){
				return;
			}else{
				drawnLayer[buffId] = (short) layData;
			}
		}
		drawnTiles[buffId] = (short) tileId;
		int xi = col * tileW;
		int yi = row * tileH;
		if (hasBackground){
			// The layer-1 image is drawn first, and the main tile on top only when its index is
			// non-zero.
			drawImageTile(xi, yi, layerIndex, layerFrame, 1);
			if (data != 0) drawImageTile(xi, yi, data, frame, 0);
		}else{
			drawImageTile(xi, yi, data, frame, 0);
		}
	}

	public static void drawImageTile(int x, int y, int tileIndex, int tileFrame, int layer){
		Image image = overlayImage;

		int frameXi, frameYi;
		if (layer == 1){
			image = backgroundImage;
			frameXi = ((tileIndex % backgroundCols) * tileW);
			frameYi = ((tileIndex / backgroundCols) * tileH);
		}else{
			if (overlayImage == null){
				image = tileImage;
			}
				
			// Indices at or above overlayTileCount come from tileImage, counted from overlayTileCount.
			if (tileIndex >= overlayTileCount){
				int dt = tileIndex - overlayTileCount;
				image = tileImage;
				frameXi = ((dt % tileSetCols) * tileW);
				frameYi = ((dt / tileSetCols) * tileH);
			}else{
				frameXi = ((tileIndex % overlayCols) * tileW);
				frameYi = ((tileIndex / overlayCols) * tileH);
			}
		}

		// The clip leaves only one tile-sized cell visible while the whole sheet is drawn shifted
		// so that tile falls in it.
		bufferGraphics.setClip(x, y, tileW, tileH);
		bufferGraphics.drawImage(image, x - frameXi, y - frameYi, Graphics.TOP
				| Graphics.LEFT);
	}

	public static void drawBuffer(Graphics g){
		int startX, startY;
		if (mode < 2){
			// The buffer is drawn four times in a 2x2 tiling so the wrapped content covers the
			// screen at any scroll offset.
			startX = (-viewX) % bufferWidth;
			startY = (-viewY) % bufferHeight;
		}else{
			startX = (screenWidth - alignedScreenWidth) >> 1;
			startY = (screenHeight - alignedScreenHeight) >> 1;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(buffer, startX, startY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(buffer, startX + bufferWidth, startY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(buffer, startX, startY + bufferHeight, Graphics.TOP | Graphics.LEFT);
		g.drawImage(buffer, startX + bufferWidth, startY + bufferHeight, Graphics.TOP
				| Graphics.LEFT);
	}
}
