import javax.microedition.lcdui.Graphics;

// The layout of a sub-area, read from /map1../map4: records 0-2 are its scenery sprites,
// record 3 + 2 * sub is "width height groundY" then a row "x1 x2 y" a ledge, record 4 + 2 * sub the scenery rows "anim x y".
public final class WorldMap {
   public GameCanvas canvas;
   public int mapSub;
   public int areaIndex;
   public int direction = -1;
   public int mapWidth = GameCanvas.screenWidth;
   public int mapHeight = GameCanvas.screenHeight;
   public int groundY;
   public short[][] layout;
   public short[][] scenery;
   private int parallax;

   public WorldMap(int parallax) {
      this.parallax = parallax;
   }

   // the sub-area the game is in, with the hero at its left end
   public final void init() {
      this.load(this.canvas.mapIndex, this.mapSub);
      this.canvas.hero.posX = 40;
      this.canvas.hero.posY = this.groundY;
   }

   public final void load(int area, int sub) {
      DataFile data = new DataFile();
      data.load("/map" + (area + 1));
      this.layout = data.readRows(3 + sub * 2);
      this.mapWidth = this.layout[0][0];
      this.mapHeight = this.layout[0][1];
      this.groundY = this.layout[0][2];
      this.scenery = data.readRows(4 + sub * 2);
      data.close();
   }

   // the highest ground or ledge at x that is not above y
   public final int floorBelow(int x, int y) {
      int floor = this.groundY;

      for(int i = 1; i < this.layout.length; ++i) {
         if(x >= this.layout[i][0] && x <= this.layout[i][1] && this.layout[i][2] >= y && this.layout[i][2] < floor) {
            floor = this.layout[i][2];
         }
      }

      return floor;
   }

   public final void draw(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.drawTiledBackground(g, this.canvas.mapBackground, 0, this.parallax, 20);
      if(this.scenery != null) {
         for(int i = 0; i < this.scenery.length; ++i) {
            this.canvas.sprites[3].draw(this.scenery[i][1] - GameCanvas.cameraX, this.scenery[i][2] - GameCanvas.cameraY, this.scenery[i][0], this.canvas.frameCounter, 0, g);
         }
      }
   }

   public final void release() {
      this.layout = null;
      this.scenery = null;
   }
}
