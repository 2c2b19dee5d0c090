package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Clase ImageRenderer
 * 
 * Extension de FullCanvas con los metodos que esta clase implementa para
 * dibujar imagenes
 * 
 */
public abstract class ImageRenderer extends FullCanvas
{

	// F U N C I O N E S
	public static void drawImage2(Graphics g, Image img, int px, int py, int pAnchor)
	{
		g.drawImage(img, px, py, pAnchor);
	}

	public static void drawImageDirect(Graphics g, Image img, int px, int py, int pAnchor)
	{
		DirectGraphics dG = DirectUtils.getDirectGraphics(g);
		dG.drawImage(img, px, py, pAnchor, 0);
	}

	public static void drawRegion(Graphics g, int x_dst, int y_dst, Image img, int x_src, int y_src, int w, int h, int transform, int anchor)
	{
		int wI = img.getWidth();
		int hI = img.getHeight();

		// -10001: espejo horizontal y despues rotacion de 90 grados usando una imagen auxiliar
		if (transform == -10001)
		{
			// The fill has zero alpha, so pixels the flip does not cover stay transparent.
			Image auxImg = DirectUtils.createImage(w, h, 0x00FFFFFF);
			Graphics auxG = auxImg.getGraphics();
			ImageRenderer.drawRegion(auxG, 0, 0, img, x_src, y_src, w, h, DirectGraphics.FLIP_HORIZONTAL, Graphics.TOP | Graphics.LEFT);
			ImageRenderer.drawRegion(g, x_dst, y_dst, auxImg, 0, 0, w, h, DirectGraphics.ROTATE_90, Graphics.TOP | Graphics.LEFT);

		}
		// -10000: espejo horizontal y despues rotacion de 270 grados usando una imagen auxiliar
		else if (transform == -10000)
		{
			Image auxImg = DirectUtils.createImage(w, h, 0x00FFFFFF);
			Graphics auxG = auxImg.getGraphics();
			ImageRenderer.drawRegion(auxG, 0, 0, img, x_src, y_src, w, h, DirectGraphics.FLIP_HORIZONTAL, Graphics.TOP | Graphics.LEFT);
			ImageRenderer.drawRegion(g, x_dst, y_dst, auxImg, 0, 0, w, h, DirectGraphics.ROTATE_270, Graphics.TOP | Graphics.LEFT);
		}
		// -10002: dibujo recortado sin transformacion
		else if (transform == -10002)
		{
			// The clip stays set after this call.
			g.setClip(x_dst, y_dst, w, h);
			g.drawImage(img, x_dst - x_src, y_dst - y_src, anchor);
		}
		else
		{
			// Recalcula el origen y el tamano de la region segun la transformacion
			int x_src1 = x_src, y_src1 = y_src, w1 = w, h1 = h;
			switch (transform)
			{
				case DirectGraphics.ROTATE_90:
					// The whole image is turned counter-clockwise, so the region's origin moves.
					// Example: a 40x30 image with a region at 5,10 of 8x6 becomes origin 10,27 with
					// size 6x8 after the 90 degree case.
					x_src1 = y_src;
					y_src1 = wI - x_src - w;
					w1 = h;
					h1 = w;
					break;
				case DirectGraphics.ROTATE_270:
					x_src1 = hI - y_src - h;
					y_src1 = x_src;
					w1 = h;
					h1 = w;
					break;
				case DirectGraphics.ROTATE_180:
					y_src1 = hI - y_src1 - h;
					x_src1 = wI - x_src1 - w;
					break;
				case DirectGraphics.FLIP_HORIZONTAL:
					x_src1 = wI - x_src1 - w;
					break;
				case DirectGraphics.FLIP_VERTICAL:
					y_src1 = hI - y_src1 - h;
					break;
			}

			// The clip uses the transformed size, so only the region shows. It replaces any
			// earlier clip and is not restored afterwards.
			g.setClip(x_dst, y_dst, w1, h1);
			DirectGraphics dG = DirectUtils.getDirectGraphics(g);
			// The whole image is drawn shifted so that the region's corner lands on x_dst,y_dst.
			// This holds only for a TOP|LEFT anchor.
			dG.drawImage(img, x_dst - x_src1, y_dst - y_src1, anchor, transform);
		}
	}
}
