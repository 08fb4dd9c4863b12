/*
 * Runs a top-down bicycle race as an applet. init loads the sprite sheet, the sounds and the level
 * tiles and builds the track's height profile; start then launches a thread whose run loop wakes
 * about every 75 ms and advances a state machine held in gameState. All drawing goes into one
 * off-screen image: a HUD strip, the visible track window, a minimap strip, a template area of
 * prepared road strips below y 298, and a scrolling buffer further down into which new road rows
 * are copied from those templates. update and paint only blit that image, and keyDown and keyUp
 * only record pressedKey for the loop to read. Road rows, plants and objects come from a generator
 * kept in seed, so they depend on the level and on the order of generator calls.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.ContinuousAudioDataStream;

public final class cyc extends Applet implements Runnable {
  /**
   * idx, jTmp and kTmp are scratch counters shared by several methods, so a loop that uses one of
   * them must not call another method that reuses it.
   */
  int idx,jTmp,kTmp,slot,plantType,oTmp,rowY,
    rowOffset,rowSlot,topEdge,bottomEdge,centerW,addIdx,texX,texY,texi,texj,counter,pressedKey;
  /**
   * gameState is -1 until init has drawn the intro. After that it is 0 for the intro and highscore
   * rotation, 1 while racing, 2 for the finish message, 3 while the time is ranked, and 4 (handled
   * by run's last branch) while a name is typed. update and paint draw nothing while it is
   * negative.
   */
  int gameState=-1,seed=1,playing=-1,bumpiness,maxSlope,level,timer,screenNum,listPos;
  /**
   * Ring buffers of 32 road rows indexed by updateY: the left edge of each row, its width, and the
   * roadMode it was built with.
   */
  int roadX[]=new int[32],roadW[]=new int[32],roadType[]=new int[32];
  /**
   * The one object per row: its x, its y offset inside the 32-pixel row, and its type 1-4 (0 means
   * none). Type t is drawn with pieces[10+t].
   */
  int rObjX[]=new int[32],rObjY[]=new int[32],rObjType[]=new int[32];
  /**
   * rObjTemp holds two plant records of four ints each: draw-order offset, plant type, x and y.
   * Entries 0 and 4 are indirections that choose which record is drawn first. roadSafeX holds a
   * passable x for each ring row; it is used to steer bikers and to respawn the player.
   */
  int rObjTemp[]=new int[12],roadSafeX[]=new int[32],safeX,lastSafeX;
  /**
   * For each of the 15 rival bikers, [0] is 1 while it has not been wrecked and [2] is 1 while it
   * occupies one of the three active slots.
   */
  int bikerData[][]=new int[15][3];
  /**
   * Three active rival slots. cType is 0 for a free slot, 1 for riding, 2 for tumbling after a hit
   * and 3 for wrecked. cNum points back into bikerData.
   */
  int cX[]=new int[3],cNum[]=new int[3],cType[]=new int[3];
  /**
   * cAbsY is a biker's track distance on the same scale as absoluteY, so its screen y is
   * absoluteY-cAbsY+24. cCount counts animation frames and cDamage collects hits.
   */
  int cAbsY[]=new int[3],cDx[]=new int[3],cCount[]=new int[3],cDamage[]=new int[3];
  /**
   * Position of the part that flies off a wrecked biker.
   */
  int cEx[]=new int[3],cEy[]=new int[3];
  /**
   * roadMode is 0 for the wide road, 1 for the narrow road, 2 while narrowing, 3 while widening,
   * and 4-6 for the three rows of a car crossing. rCount counts rows since the last mode change.
   * carDir is -1 when there is no car, 0 for a car from the right and 1 for one from the left.
   */
  int roadMode,rCount,wobble,carX,carY,carDir;
  /**
   * Collision widths and heights of road object types 1-4; index 0 only pads the table so the type
   * can be used directly.
   */
  int objEW[]={0,24,44,15,14};
  int objEH[]={0,24,29,16,14};
  int collType,collNum,collY;
  /**
   * Template strips for one road row, indexed by (currDx+32)/16 + 5*roadMode, so currDx in -32..32
   * maps to 0..4 for the wide road and 5..9 for the narrow one. For example, a straight wide row
   * (currDx 0) uses index 2: width 173 from (0,330), placed at currX-4.
   */
  int rpX[]={0,0,0,0,0,205,187,173,189,207},
    rpY[]={458,426,330,362,394,458,426,330,362,394},
    rpW[]={205,187,173,189,207,173,155,141,157,174},
    rpD[]={-37,-20,-4,-4,-5,-37,-20,-4,-4,-5};
  /**
   * Sprite list rebuilt every racing frame, at most 15 entries. drwPri is the sort key and drwIx
   * the permutation that sorting applies.
   */
  int drwX[]=new int[15],drwY[]=new int[15],drwLook[]=new int[15],drwPri[]=new int[15];
  int drwIx[]=new int[15],toDraw;
  /**
   * currX, currW, toX and currDx describe the row being generated: its left edge, its width, the
   * edge it drifts toward and its shift per row. bX and bDx are the player's x and sideways speed.
   * wX, wY and wDx move the wreck piece. speed is the scroll in pixels per frame, windowY is the
   * top of the visible part of the scroll buffer, updateY is the ring slot of the newest row, and
   * grfCount is the frame number within that row.
   */
  int currX,currW,toX,currDx,bX,bDx,wX,wY,wDx,speed,windowY,updateY,grfCount;
  /**
   * absoluteY grows by speed each frame and starts at 256, the window height. mapPos advances once
   * per 32-pixel row and indexes the height profile. stamina is kept in 0..40 and damage in 0..36;
   * the last* copies hold the values that the HUD currently shows.
   */
  int absoluteY,mapPos,pedal,slope,stamina,damage,lastStam,lastDam,totalDamage;
  int lastSpeed,bikeMode,bLook,speedX[]=new int[8],speedY[]=new int[8];
  /**
   * mapData is the 352x16 minimap bitmap. heightData and slopeData hold one entry per track
   * column, and buildMap fills columns 0-351.
   */
  int mapData[]=new int[5632],heightData[]=new int[384],slopeData[]=new int[384];
  /**
   * Nine x offsets for each of the five lean looks (15-19 for the player, 29-33 for rivals). They
   * are sampled at rows 5 pixels apart down the sprite to test collisions; the block for look L
   * starts at 9*(L-15) or 9*(L-29).
   */
  int bLean[]={-7,-6,-4,-2,0,2,4,6,7,-4,-3,-2,-1,0,1,2,3,4,0,0,0,0,
               0,0,0,0,0,4,3,2,1,0,-1,-2,-3,-4,7,6,4,2,0,-2,-4,-6,-7};
  /**
   * wobbleList gives the looks cycled while shaken after a bump. flyList and fly2 are offsets
   * along the arc of a tumbling rider and a flying wreck part.
   */
  int wobbleList[]={17,18,17,16},flyList[]={6,11,15,18,20,21,20,18,15,11,6},
    fly2[]={5,9,12,14,15,14,12,9,5};
  /**
   * Crop rectangles in the sprite sheet. Entry i becomes pieces[i], and sprite "looks" are indices
   * into this table.
   */
  int pieceX[]={140,149,174,216,239,140,172,181,190,199,102,279,222,270,287,0,29,
         56,84,113,140,144,0,212,212,188,166,68,270,0,29,56,84,113,164,122,34,188,196};
  int pieceY[]={0,0,0,0,0,32,32,32,32,32,84,0,102,102,102,0,0,0,0,0,38,84,84,32,67,38,
    84,84,118,42,42,42,42,42,38,84,84,78,78};
  int pieceW[]={9,25,42,23,40,32,9,9,9,9,20,24,48,16,17,29,27,28,29,27,24,22,34,
                92,92,24,22,34,32,29,27,28,29,27,24,22,34,8,8};
  int pieceH[]={32,32,32,32,32,6,6,6,6,6,20,24,32,16,16,42,42,42,42,42,42,23,28,35,
                35,40,23,28,16,42,42,42,42,42,42,23,28,18,18};
  /**
   * bikeMid is the half-width offset for each look; bikeLook maps the player's bDx+7 (0..14) to a
   * look. cLook maps a rival's cDx+6 (0..12) the same way.
   */
  int bikeMid[]={8,7,6,7,8},bikeLook[]={15,15,15,16,16,16,17,17,17,18,18,18,19,19,19};
  int cLook[]={29,29,30,30,30,31,31,31,32,32,32,33,33},paralX[]=new int[4],
    paralY[]=new int[4],plantW[]=new int[4],bonusV[]=new int[4];
  /**
   * flashList cycles through the grey levels in flash so that the minimap marker blinks.
   */
  int bonusState,flashList[]={0,1,2,3,4,5,4,3,2,1};
  /**
   * Clock template in the form MM:SS.t; only the digit positions are overwritten.
   */
  char timeChars[]={'0','0',':','0','0','.','0'};
  double terrain[]=new double[385],adjust;
  String labels[]={"DAMAGE","STAMINA","TIME","SPEED"},timeText,pName,
    pPassword,pAddress,pCountry,pEmail,highT[]=new String[10],
    highN[]=new String[10];
  /**
   * labLen holds the label widths, labMore the space reserved after each label for its bar, labX
   * the label positions, and labH the heights of the three bars.
   */
  int labLen[]=new int[4],labMore[]={44,48,54,0},labX[]=new int[4],labH[]={10,10,16};
  boolean sDone;
  /**
   * blocks[0] is the ground tile and blocks[1..4] are the four plants of the level.
   */
  Image background,collection,pieces[],map,blocks[]=new Image[5];
  byte sndData[][]=new byte[6][];
  /**
   * sounds[0] loops for as long as a crossing car is on screen; the others are one-shot effects
   * rewound by playSound.
   */
  InputStream sounds[]=new AudioDataStream[6];
  Color roadC1,roadC2,flash[]=new Color[6];
  Thread life;
  boolean flag;
  long nextTime;
  Graphics bg,clippedbg;
  PixelGrabber pg;
  MemoryImageSource mis;
  Font smallF,bigF;
  FontMetrics smallFM,bigFM;
  ImageProducer improd,improd2;
  MediaTracker mt;

  public void init() {
    byte aub[]=new byte[28];

    // The buffer is 1146 tall: HUD 0-23, view 24-279, minimap 280-297, road templates 298-537, and
    // the scrolling rows below. windowY stays between about 570 and 890, so a window of 256
    // reaches at most y 1146.
    background=createImage(384,1146);
    bg=background.getGraphics();
    // A second context, clipped to the view, draws sprites so that they cannot spill onto the HUD
    // or the minimap.
    clippedbg=background.getGraphics();
    clippedbg.clipRect(0,24,384,256);
    mt=new MediaTracker(this);
    InputStream is=getClass().getResourceAsStream("bikedata.gif");

    try {byte gifData[]=new byte[is.available()];is.read(gifData);
      collection=Toolkit.getDefaultToolkit().createImage(gifData);is.close();
    }catch(IOException e) {}
    mt.addImage(collection,0);
    // 86400000 ms is one day, so the level changes daily and cycles through 1..7.
    level=1+((int)(System.currentTimeMillis() / 86400000) % 7);
    for(idx=0;idx<10;idx++) {
      // Default times climb by half a minute: entry 0 is "05:00.0", entry 1 "05:30.0" and entry 9
      // "09:30.0".
      highT[idx]="0"+(5+idx/2)+":"+(3*(idx&1))+"0.0";
      highN[idx]="-";
    }
    for(idx=0;idx<6;idx++) {
      is=getClass().getResourceAsStream("bikes"+idx+".au");

      try {
        // skip the 28-byte .au header, keep the sample data
        jTmp=is.available()-28;sndData[idx]=new byte[jTmp];
        // Both loops repeat read because a single read may return fewer bytes than requested.
        for(kTmp=0;kTmp<28;) kTmp+=is.read(aub,kTmp,28-kTmp);
        for(kTmp=0;kTmp<jTmp;) kTmp+=is.read(sndData[idx],kTmp,jTmp-kTmp);
        if(idx==0) sounds[idx]=new ContinuousAudioDataStream(new AudioData(sndData[idx]));
          else sounds[idx]=new AudioDataStream(new AudioData(sndData[idx]));
        // The mark at the start lets playSound rewind the stream with reset before each playback.
        sounds[idx].mark(jTmp);is.close();
      }catch(IOException e) {}
    }
    pieces=new Image[pieceX.length];
    improd=collection.getSource();
    for(idx=0;idx<pieceX.length;idx++) {
      pieces[idx]=createImage(new FilteredImageSource(improd,
          new CropImageFilter(pieceX[idx],pieceY[idx],pieceW[idx],pieceH[idx])));
      mt.addImage(pieces[idx],1);
    }
    // loadBlocks must run before buildMap, because buildMap reads the bumpiness and maxSlope that
    // loadBlocks parses.
    loadBlocks();
    buildMap();
    map=createImage(new MemoryImageSource(352,16,mapData,0,352));
    mt.addImage(map,1);
    // Group 1 holds the cropped pieces and the minimap, which the first screens draw straight
    // away.
    try {mt.waitForID(1);}catch(InterruptedException e) {}
    // grow the small font until the STAMINA label is at least 45 pixels wide
    for(idx=9,jTmp=0;jTmp<45;) {
      smallF=new Font("Helvetica",Font.BOLD,idx);
      smallFM=getFontMetrics(smallF);
      jTmp=smallFM.stringWidth(labels[1]);
      idx++;
    }
    bigF=new Font("Helvetica",Font.BOLD,14);
    bigFM=getFontMetrics(bigF);
    // jTmp becomes the total width of all labels plus their bars; whatever remains of 354 pixels
    // is split into three equal gaps.
    for(jTmp=0,idx=0;idx<4;idx++) {
      labLen[idx]=smallFM.stringWidth(labels[idx]);
      jTmp+=labLen[idx]+labMore[idx];
    }
    for(kTmp=(354-jTmp)/3,jTmp=5,idx=0;idx<4;idx++) {
      labX[idx]=jTmp;jTmp+=labLen[idx]+labMore[idx]+kTmp;
    }
    // SPEED is right-aligned so that it ends just left of the gauge drawn at x 363.
    labX[3]=359-labLen[3];
    // Needle tips for speeds 1-8: eight angles 0.2244 rad apart on a radius of 15 around (381,20).
    // Speed 1 points left to about (366,20) and speed 8 almost straight up to about (381,5).
    for(idx=0;idx<8;idx++) {
      speedX[idx]=(int)(381-15*Math.cos(idx*0.2244));
      speedY[idx]=(int)(20-15*Math.sin(idx*0.2244));
    }
    // Six greys from black to white in steps of 51.
    for(idx=0;idx<6;idx++) flash[idx]=new Color(51*idx,51*idx,51*idx);
    setFont(smallF);
    setBackground(Color.black);
    setForeground(Color.white);
    pName="Alex";
    // drawIntro ends with gameState 0, which makes the picture visible and starts the idle
    // rotation.
    drawIntro();
  }

  /**
   * Draws the instruction page into the buffer and resets counter, so that run shows it for 150
   * frames before switching to the highscores.
   */
  public void drawIntro() {
    bg.setColor(Color.black);
    bg.fillRect(0,0,384,298);
    bg.setColor(Color.white);
    center("Instructions",20);
    bg.drawString("Steering",15,35);
    leftAdjust("You control the bike with the cursor keys. Up / down make you"+
      " pedal faster or slower. Your actual speed also depends on the slope of"+
      " the road.",15,47,280);
    bg.setFont(bigF);
    bg.drawString("Strategy",15,90);
    leftAdjust("Try to get to the end of the track as quickly as you can, but"+
      " don't pedal too fast. It wears down your stamina. Avoid rocks, holes in"+
      " the ground, other bikers and cars. Collisions will damage your bike.",
      15,102,280);
    bg.setFont(bigF);
    bg.drawString("Help",15,157);
    leftAdjust("If your bike damage reaches maximum you will crash and get a five-"+
      "second penalty, but along the road there are first aid boxes that will reduce"+
      " the damage. Picking up water bottles improves your stamina.",15,169,280);
    bg.setFont(bigF);
    bg.drawString("Scoring",15,224);
    leftAdjust("Only one thing matters -- the time it takes you to reach the"+
      " finish line. The best track times end up on the highscore list.",15,236,280);
    center("Press any key to start",284);
    bg.setColor(Color.lightGray);
    bg.fillRect(310,30,60,42);
    bg.fillRect(310,85,60,54);
    bg.fillRect(310,152,60,54);
    bg.fillRect(310,219,60,42);
    bg.drawImage(pieces[17],333,30,this);
    bg.drawImage(pieces[11],340,115,this);
    bg.drawImage(pieces[12],323,87,this);
    bg.drawImage(pieces[31],313,94,this);
    bg.drawImage(pieces[14],320,173,this);
    bg.drawImage(pieces[13],348,166,this);
    bg.drawImage(pieces[17],333,158,this);
    bg.setColor(Color.white);
    bg.fillRect(310,239,60,2);
    bg.drawImage(pieces[17],333,219,this);
    pressedKey=0;gameState=0;screenNum=0;counter=0;
  }

  /**
   * With showPrompt it is an idle screen; without it, it frames row listPos, where run then edits
   * the newly placed name.
   */
  public void drawHighscores(boolean showPrompt) {
    bg.setColor(Color.black);
    bg.fillRect(0,0,384,298);
    bg.setColor(Color.white);
    center("BEST TIMES",20);
    for(idx=0;idx<10;idx++) {
      bg.drawString(highN[idx],40,55+20*idx);
      jTmp=bigFM.stringWidth(highT[idx]);
      bg.drawString(highT[idx],344-jTmp,55+20*idx);
    }
    if(showPrompt) center("Press any key to start",284);
      else bg.drawRect(38,42+20*listPos,150,15);
    pressedKey=0;counter=0;
  }

  // level parameter: two road colours (digits 0-5 per channel), four plant sizes, bumpiness, max slope
  public void loadBlocks() {
    // Tokens are read in order: two colours, four plant sizes, bumpiness and maxSlope.
    StringTokenizer st=new StringTokenizer(getParameter("level"+level));
    String col1=st.nextToken();
    // Each digit is scaled by 51, so "520" gives the colour (255,102,0).
    roadC1=new Color(51*(col1.charAt(0)-48),51*(col1.charAt(1)-48),
      51*(col1.charAt(2)-48));
    String col2=st.nextToken();
    roadC2=new Color(51*(col2.charAt(0)-48),51*(col2.charAt(1)-48),
      51*(col2.charAt(2)-48));
    MediaTracker mt=new MediaTracker(this);
    Image levelIm=getImage(getCodeBase(),"level"+level+".gif");
    mt.addImage(levelIm,0);
    try {mt.waitForID(0);}catch(InterruptedException e) {}
    improd2=levelIm.getSource();
    blocks[0]=createImage(new FilteredImageSource(improd2,new CropImageFilter(0,0,32,32)));
    // Plants are square and lie side by side in the level image after the 32-pixel ground tile.
    // jTmp is their running x, so sizes 20 and 30 crop at x 32 and then at x 52.
    for(jTmp=32,idx=1;idx<5;idx++) {
      try {
        // If a size token cannot be parsed, kTmp keeps its previous value and that size is reused.
        kTmp=Integer.parseInt(st.nextToken());
      }catch(Exception e) {}
      plantW[idx-1]=kTmp;
      blocks[idx]=createImage(new FilteredImageSource(improd2,
        new CropImageFilter(jTmp,0,kTmp,kTmp)));
      jTmp+=kTmp;
    }
    for(idx=0;idx<5;idx++) mt.addImage(blocks[idx],1);
    try {
      bumpiness=Integer.parseInt(st.nextToken());
      maxSlope=Integer.parseInt(st.nextToken());
    }catch(Exception e) {}
    try {mt.waitForID(1);}catch(InterruptedException e) {}
  }

  // builds the height profile of the track and the minimap image
  public void buildMap() {
    int h=15,dh=0,peakH=17,peakRun=0,targetH=15,maxStep=4,nh,np;

    for(seed=level,idx=351;idx>=0;idx--) {
      seed=seed*171%30269;
      // A new target is picked about once in 21-2*bumpiness columns, so bumpiness 5 gives about
      // one in 11. maxStep is 2 plus an even number up to 2*maxSlope.
      if((seed>>2)%(21-2*bumpiness)==0) {
        seed=seed*171%30269;
        targetH=(seed>>2)%30;
        seed=seed*171%30269;
        maxStep=2+2*((seed>>3)%(1+maxSlope));
      }
      if(h>targetH) {
        // dh changes by at most 1 per column and is limited by maxStep and by 1.5 times the
        // remaining distance. From h 20, target 10, maxStep 4 and dh 0, dh goes -1, -2, -3, -4.
        dh=Math.max(dh-1,Math.max(-maxStep,3*(targetH-h)/2));
        peakRun-=2;
      }
      else if(h<targetH) {
        dh=Math.min(dh+1,Math.min(maxStep,3*(targetH-h)/2));
        if(peakH<h) {
          peakH=h;peakRun=3;
        }
        peakRun=Math.min(peakRun,3*(targetH+4-peakH)/2);
      }
      else {
        dh=0;peakRun--;
      }
      nh=h+dh;np=peakH+peakRun;
      h=Math.min(30,Math.max(nh,0));
      peakH=Math.min(30,Math.max(np,0));
      // Each minimap column is a gradient block of 3+h/3 rows, then the peak colour down to row
      // 3+peakH/3, then the base colour down to row 15.
      for(jTmp=0;jTmp<3+h/3;jTmp++) mapData[idx+jTmp*352]=-4456449-721920*jTmp;
      for(kTmp=jTmp;kTmp<3+peakH/3;kTmp++) mapData[idx+kTmp*352]=-8960;
      for(jTmp=kTmp;jTmp<16;jTmp++) mapData[idx+jTmp*352]=-35072;
      heightData[idx]=3+h/3;
      // With integer division, dh 3 gives slope -2 and dh -4 gives slope 2; run adds this slope to
      // the pedal to get the speed.
      slopeData[idx]=-2*dh/3;
    }
  }

  /**
   * Fills a parallelogram whose top edge runs from x to x+w at y and whose bottom edge is shifted
   * by dx at y+h; it draws the slanted road pieces.
   */
  public void fillParal(int x,int y,int w,int h,int dx) {
    paralX[0]=x;paralX[1]=x+w;paralX[2]=x+w+dx;paralX[3]=x+dx;
    paralY[0]=y;paralY[1]=y;paralY[2]=y+h;paralY[3]=y+h;
    bg.fillPolygon(paralX,paralY,4);
  }

  public void prepareGame() {
    // Restarting the generator at the level number rebuilds a level's road from the same starting
    // seed each time.
    seed=level;
    bg.setColor(Color.lightGray);
    bg.fill3DRect(0,1,384,22,true);
    bg.setColor(Color.black);
    bg.drawLine(0,0,384,0);
    bg.drawLine(0,23,384,23);
    bg.fillRect(0,280,384,18);
    bg.drawImage(pieces[10],363,2,this);
    bg.setColor(Color.lightGray);
    // Sunken frames for the DAMAGE, STAMINA and TIME bars; SPEED uses the gauge image instead.
    for(idx=0;idx<3;idx++) bg.fill3DRect(labX[idx]+labLen[idx]+4,
      12-labH[idx]/2,labMore[idx]-4,labH[idx],false);
    bg.setColor(Color.black);
    bg.setFont(smallF);
    for(idx=0;idx<4;idx++) bg.drawString(labels[idx],labX[idx],16);
    for(idx=0;idx<3;idx++)
      bg.fillRect(labX[idx]+labLen[idx]+5,13-labH[idx]/2,
        labMore[idx]-6,labH[idx]-2);
    currX=112;toX=112;currDx=0;
    bX=192;bDx=0;
    // Builds the template area. Rows 330-490 get ground tiles with cut-outs, the left half for the
    // wide road (roadC1) and the right half for the narrow road (roadC2); bands 330, 362, 394, 426
    // and 458 hold the shifts 0, +16, +32, -16 and -32 per row.
    for(idx=0;idx<12;idx++) bg.drawImage(blocks[0],idx*32,298,this);
    bg.copyArea(28,298,173,32,-28,32);
    bg.copyArea(12,298,189,32,-12,64);
    bg.copyArea(27,298,207,32,-27,96);
    bg.copyArea(12,298,187,32,-12,128);
    bg.copyArea(27,298,205,32,-27,160);
    bg.copyArea(12,298,187,32,-12,192);
    bg.copyArea(28,298,145,32,145,32);
    bg.copyArea(12,298,157,32,177,64);
    bg.copyArea(27,298,175,32,180,96);
    bg.copyArea(12,298,155,32,175,128);
    bg.copyArea(27,298,173,32,178,160);
    bg.copyArea(12,298,187,32,175,192);
    bg.setColor(roadC1);
    bg.fillRect(3,330,162,32);
    fillParal(3,426,162,32,16);
    fillParal(4,458,162,32,32);
    fillParal(19,362,162,32,-16);
    fillParal(36,394,162,32,-32);
    // Rows 490-521 hold the narrowing and widening pieces that case 1 of run copies for modes 2
    // and 3.
    fillParal(11,506,100,16,-8);
    fillParal(90,506,67,16,8);
    fillParal(190,490,100,16,8);
    fillParal(287,490,65,16,-8);
    bg.setColor(Color.white);
    bg.fillRect(82,338,4,16);
    fillParal(86,434,4,16,8);
    fillParal(91,466,4,16,16);
    fillParal(94,370,4,16,-8);
    fillParal(107,402,4,16,-16);
    bg.setColor(roadC2);
    bg.fillRect(176,330,130,32);
    fillParal(190,426,130,32,16);
    fillParal(209,458,130,32,32);
    fillParal(208,362,130,32,-16);
    fillParal(243,394,130,32,-32);
    fillParal(19,490,100,16,-8);
    fillParal(100,490,49,16,8);
    fillParal(198,506,100,16,8);
    fillParal(250,506,94,16,-8);
    bg.drawImage(pieces[0],0,330,this);
    bg.drawImage(pieces[0],164,330,this);
    bg.drawImage(pieces[1],0,362,this);
    bg.drawImage(pieces[1],164,362,this);
    bg.drawImage(pieces[2],0,394,this);
    bg.drawImage(pieces[2],165,394,this);
    bg.drawImage(pieces[3],0,426,this);
    bg.drawImage(pieces[3],164,426,this);
    bg.drawImage(pieces[4],0,458,this);
    bg.drawImage(pieces[4],165,458,this);
    bg.drawImage(pieces[0],173,330,this);
    bg.drawImage(pieces[0],305,330,this);
    bg.drawImage(pieces[1],189,362,this);
    bg.drawImage(pieces[1],321,362,this);
    bg.drawImage(pieces[2],207,394,this);
    bg.drawImage(pieces[2],340,394,this);
    bg.drawImage(pieces[3],187,426,this);
    bg.drawImage(pieces[3],319,426,this);
    bg.drawImage(pieces[4],205,458,this);
    bg.drawImage(pieces[4],338,458,this);
    bg.drawImage(pieces[1],0,490,this);
    bg.drawImage(pieces[3],148,490,this);
    bg.drawImage(pieces[3],187,490,this);
    bg.drawImage(pieces[1],335,490,this);
    // Rows 522-537 hold the strips for the car crossing (modes 4-6).
    bg.copyArea(0,298,192,6,192,224);
    bg.setColor(roadC1);
    bg.fillRect(0,522,192,6);
    for(idx=0;idx<12;idx++) bg.drawImage(pieces[5],idx*32,522,this);
    bg.copyArea(173,298,173,6,0,230);
    bg.fillRect(0,528,173,6);
    bg.fillRect(177,528,160,6);
    bg.drawImage(pieces[8],0,528,this);
    bg.drawImage(pieces[9],164,528,this);
    bg.drawImage(pieces[6],173,528,this);
    bg.drawImage(pieces[7],337,528,this);
    bg.fillRect(0,534,384,4);
    bg.setColor(Color.white);
    for(idx=0;idx<12;idx++) bg.fillRect(8+idx*32,534,16,4);
    safeX=192;lastSafeX=192;
    roadMode=0;rCount=0;
    wobble=0;
    // Draws the nine starting rows upward from y 1114. Each is a ground row with a straight wide
    // road copied to x 108, which is currX-4 as in template index 2, plus two plants.
    for(idx=0;idx<9;idx++) {
      rowY=1114-idx*32;
      bg.copyArea(0,298,384,32,0,rowY-298);
      bg.copyArea(0,330,173,32,108,rowY-330);
      roadX[idx]=currX;roadW[idx]=160;roadType[idx]=0;
      roadSafeX[idx]=safeX;rObjType[idx]=0;
      for(slot=0;slot<2;slot++) {
        seed=seed*171%30269;plantType=seed>>4&3;
        seed=seed*171%30269;jTmp=rowY+(seed>>2)%(33-plantW[plantType]);
        // Tries random x in -16..369 until the plant lies at least 16 pixels clear of the road.
        for(flag=true;flag;) {
          seed=seed*171%30269;kTmp=seed%386-16;
          if(kTmp+plantW[plantType]<currX-16 || kTmp>currX+176) flag=false;
        }
        rObjTemp[slot*4]=slot*4;rObjTemp[slot*4+1]=plantType;
        rObjTemp[slot*4+2]=kTmp;rObjTemp[slot*4+3]=jTmp;
      }
      // If the first plant lies further right, the order entries are swapped so the left plant is
      // drawn first and the right one overlaps it.
      if(rObjTemp[2]>rObjTemp[6]) {
        rObjTemp[0]=4;rObjTemp[4]=0;
      }
      for(slot=0;slot<8;slot+=4) {
        bg.drawImage(blocks[rObjTemp[rObjTemp[slot]+1]+1],
        rObjTemp[rObjTemp[slot]+2],rObjTemp[rObjTemp[slot]+3],this);
      }
    }
    // The first rows that run generates go into slots 9 and 10, so these slots start at the road
    // centre for any earlier lookup.
    roadSafeX[9]=safeX;
    roadSafeX[10]=safeX;
    pedal=1;lastSpeed=0;carDir=-1;
    stamina=40;lastStam=0;damage=0;lastDam=0;
    // windowY 890 shows the bottom 256 rows of the buffer, which hold the starting rows, and
    // updateY 8 is the slot of the topmost of them.
    windowY=890;absoluteY=256;updateY=8;counter=0;
    totalDamage=0;bikeMode=0;grfCount=0;mapPos=0;
    bg.drawImage(map,0,281,this);
    bg.drawImage(pieces[28],353,282,this);
    bg.setFont(bigF);
    for(idx=0;idx<15;idx++) {
      bikerData[idx][0]=1;bikerData[idx][1]=0;bikerData[idx][2]=0;
    }
    for(idx=0;idx<3;idx++) cType[idx]=0;
    timer=0;
    gameState=1;
  }

  public void run() {
    int
      x,y,bi,tmp=0,rowTop,swapPri,rpIdx,cand,objX,objY,
      objType,leftEdge,rightEdge,slot2,plantY,pt,w,row,leanBase,
      row2,fx,fx2,tPos,i,j;

    while(life!=null) {
      try {
        // Waits until the next 75 ms frame time, but always at least 25 ms.
        Thread.sleep(Math.max(25,nextTime-System.currentTimeMillis()));
      }catch(InterruptedException e) {}
      nextTime=System.currentTimeMillis()+75;counter++;
      if(gameState==1) {
        grfCount++;timer++;toDraw=0;
        for(bi=0;bi<15;bi++) {
          // Rival bi sits at track distance bi*200+5*counter+280 and so moves 5 per frame. It is
          // added when it falls between 256 behind and 42 ahead of absoluteY, if it is not already
          // active and has not been wrecked.
          if(bi * 200 + 5 * counter+280<absoluteY+42 &&
              bi*200+5*counter+280>absoluteY-256 && bikerData[bi][2]==0 &&
              bikerData[bi][0]==1) addBiker(bi*200+5*counter+280,bi);
        }
        switch(bikeMode) {
          case 0:
            // pressedKey stays set until keyUp, so a held key acts on every frame.
            switch(pressedKey) {
              case Event.UP:pedal++;break;
              case Event.DOWN:pedal--;break;
              case Event.LEFT:if(bDx>-7) bDx--;break;
              case Event.RIGHT:if(bDx<7) bDx++;break;
            }
            // Pedalling above 7 costs pedal-7 stamina every 4th frame; below 7 it regains
            // (15-pedal)/6 every 8th frame. Pedal 9 costs 2 and pedal 3 regains 2.
            if(pedal>7 && (counter&3)==0) stamina-=pedal-7;
              else if(pedal<7 && (counter&7)==0) stamina+=(15-pedal)/6;
            bLook=bikeLook[bDx+7];
            if(wobble>0) bLook=wobbleList[wobble--&3];
            // The player's x is used as the priority, so a sprite further right is drawn over one
            // further left.
            setDrawable(bX-bikeMid[bLook-15],184,bLook,bX);
            // The sideways speed is limited to twice the previous frame's speed.
            if(bDx<-speed*2) bDx=-speed*2;
              else if(bDx>speed*2) bDx=speed*2;
            // If pedal+slope leaves 1..8, pedal is reset so that the sum fits. For example, slope
            // -2 with pedal 1 gives speed 1 and pedal 3.
            speed=pedal+slope;
            if(speed>8) {
              speed=8;pedal=8-slope;
            }
            else if(speed<1) {
              speed=1;pedal=1-slope;
            }
            break;
          // Tumble after a head-on hit: wobble counts down from 11 through flyList, and riding
          // resumes at 0. Priorities 1000 and -1000 put the body above and the flying part below
          // all other sprites.
          case 1:
            wobble--;
            setDrawable(bX-12,184,20,1000);
            setDrawable(bX+flyList[wobble],184,25,-1000);
            if(wobble==0) bikeMode=0;
            break;
          // Crash after damage overflow. The rider and the wreck part fly for a while, the bike
          // slows, and after 25 frames the player respawns on the road with 50 ticks (five shown
          // seconds) added to timer.
          case 2:
            setDrawable(bX-11,184,21,1000);
            setDrawable(wobble<11?bX-11+flyList[wobble]:bX-9,184,26,-1000);
            setDrawable(wX,wY,22,900);
            setDrawable(wobble<9?wX+fly2[wobble]:wX+2,wY,27,-1000);
            if(wDx>0) {
              wX+=wDx;wY+=2;
            }
            else {
              wY+=speed;
            }
            wobble++;
            if(wobble>10 && speed>1) {
              speed--;bDx=0;wDx=0;
            }
            if(wobble>25) {
              timer+=50;
              // The respawn x is read from the ring slot that (absoluteY-155)>>5 selects.
              bX=roadSafeX[absoluteY-155>>5&31];
              wobble=0;pedal=0;bikeMode=0;damage=0;
            }
            break;
        }
        slope=slopeData[mapPos];bX+=bDx;
        // y keeps the old offset so the row-boundary test below can compare old and new.
        y=windowY-26;windowY-=speed;
        absoluteY+=speed;
        if(carDir>=0) {
          carY+=speed;carX+=14*carDir-7;
        }
        // The low five bits wrap upward when windowY-26 crosses a multiple of 32. For example,
        // going from 66 (&31 = 2) to 61 (&31 = 29) starts a new row.
        if((windowY-26&31)>(y&31)) {
          grfCount=0;updateY=updateY+1&31;
          rObjType[updateY]=0;
          mapPos=(mapPos+1)%384;
          // Jumping down by 320 shows the same picture, because case 3 copies every finished row
          // 320 pixels lower.
          if(windowY<570) windowY+=320;
        }
        // The row just above the window, where the new row is drawn. At windowY 890 it is
        // 26+32*(27-1) = 858.
        rowTop=26+32*((windowY-26)/32-1);
        // the next road row is built over several frames
        switch(grfCount) {
          case 0:
            // A transition row turns into the mode it leads to: 2 becomes 1 and 3 becomes 0.
            if(roadMode>1 && roadMode<4) roadMode=(roadMode+1&1);
            roadX[updateY]=currX;
            // About one row in eight picks a new target edge, 0..224 for the wide road and 0..256
            // for the narrow one; with widths 160 and 128 the road always ends by x 384.
            if((roadMode==0 && (randi()>>2&7)==0)) {
              seed=seed*171%30269;
              toX=16*((seed>>3)%15);
            }
            else if((roadMode==1 && (randi()>>2&7)==0)) {
              seed=seed*171%30269;
              toX=16*((seed>>3)%17);
            }
            rCount++;
            seed=seed*171%30269;tmp=seed>>2;
            // After more than 10 straight wide rows, about one in eight starts narrowing (bit 16
            // clear) or a car crossing. Crossings are only started before mapPos 330.
            if(rCount>10 && roadMode==0 && (tmp&7)==0 && currDx==0 && mapPos<330) {
              if((tmp&16)==0) roadMode=2;
                else {
                roadMode=4;carDir=(tmp&32)>>5;
                // A car from the right starts at x 390 and moves -7 per frame; one from the left
                // starts at -50 and moves +7. Its y starts above the view and adds the row's
                // sub-offset so the car lines up with the crossing row.
                if(carDir==0) {
                  carX=390;carY=-65-(windowY-26&31);
                } else {
                  carX=-50;carY=-18-(windowY-26&31);
                }
                AudioPlayer.player.start(sounds[0]);
              }
              rCount=0;
            }
            // Widening also happens whenever mapPos is past 340, so the final stretch is wide.
            if(rCount>10 && roadMode==1 && ((tmp&7)==0 || mapPos>340) &&
                currDx==0 && currX>0 && currX<256) {
              roadMode=3;rCount=0;
            }
            roadType[updateY]=roadMode;
            // Draws the plain ground row for normal modes, or the road colour across the full
            // width for a crossing row.
            if(roadMode<4) bg.copyArea(0,298,384,32,0,rowTop-298);
              else {
              bg.setColor(roadC1);bg.fillRect(0,rowTop,384,32);
            }
            break;
          case 1:
            if(roadMode<2) {
              // currDx steps 16 at a time toward the target and is kept within ±32, easing off
              // near the target. From currX 64 toward 160 it goes 16 then 32, and at 144 it drops
              // back to 16 so it lands exactly on 160.
              if(currX<toX) currDx=Math.min(currDx+16,Math.min(32,Math.max(toX-currX-16,16)));
              else if(currX>toX) currDx=Math.max(currDx-16,Math.max(-32,Math.min(toX-currX+16,-16)));
              else currDx=0;
              rpIdx=(currDx+32)/16+5*roadMode;
              bg.copyArea(rpX[rpIdx],rpY[rpIdx],rpW[rpIdx],32,currX+rpD[rpIdx]-rpX[rpIdx],
                rowTop-rpY[rpIdx]);
              // The next two slots are filled in advance so that lookups a little ahead of the
              // newest row already find a value.
              currW=160-32*roadMode;safeX=currX+currW/2;
              roadSafeX[updateY]=safeX;
              currX+=currDx;
              roadSafeX[updateY+1&31]=currX+currW / 2;
              roadSafeX[updateY+2&31]=currX+currW / 2;
              // No objects are placed near the end; at mapPos 347 a white finish line is drawn
              // across the row.
              if(mapPos>346) {
                if(mapPos==347) {
                  bg.setColor(Color.white);
                  bg.fillRect(currX-currDx/2+5,rowTop+15,currW-10,2);
                }
              } else if((randi()&48)==0) {
                seed=seed*171%30269;tmp=seed>>4;objType=tmp&3;
                objX=tmp%(currW-2*Math.abs(currDx)-pieceW[11+objType])+Math.max(currX,currX-currDx);
                objY=tmp%(33-pieceH[11+objType]);
                bg.drawImage(pieces[11+objType],objX,rowTop+objY,this);
                rObjType[updateY]=objType+1;rObjX[updateY]=objX;
                rObjY[updateY]=objY;
                // Types 1 and 2 are obstacles. Two gaps are computed, a third of the way from each
                // road edge toward the object, and the one nearer the previous safe x is kept. For
                // currX 100, currDx 0, objX 150 and width 24 this gives 116 or 231.
                if(objType<2) {
                  cand=(2*currX-currDx+objX)/3;
                  oTmp=(2*currX-currDx+2*currW+objX+objEW[1+objType])/3;
                  if(Math.abs(oTmp-lastSafeX)<Math.abs(cand-lastSafeX)) safeX=oTmp;
                    else safeX=cand;
                  roadSafeX[updateY]=safeX;
                }
              }
            }
            else if(roadMode<4) {
              currW=144;
              if(roadMode==2) {
                bg.copyArea(0,490,171,32,currX-4,rowTop-490);
                currX+=16;safeX=currX+64;
              } else {
                // Modes 2 and 3 move the edge 16 per row in opposite directions, and toX follows
                // so no drift starts during a transition.
                bg.copyArea(187,490,173,32,currX-206,rowTop-490);
                currX-=16;safeX=currX+80;
              }
              toX=currX;
              roadSafeX[updateY]=safeX;roadSafeX[updateY+1&31]=safeX;
              roadSafeX[updateY+2&31]=safeX;
            } else {
              if(roadMode==6) {
                bg.copyArea(0,522,192,6,0,rowTop-522);
                bg.copyArea(0,522,192,6,192,rowTop-522);
                bg.copyArea(0,528,173,6,currX-4,rowTop-528);
              } else if(roadMode==5) {
                bg.copyArea(0,534,384,4,0,rowTop-521);
              } else {
                bg.copyArea(192,522,192,6,-192,rowTop-496);
                bg.copyArea(192,522,192,6,0,rowTop-496);
                bg.copyArea(173,528,173,6,currX-177,rowTop-502);
              }
              roadSafeX[updateY]=safeX;roadSafeX[updateY+1&31]=safeX;
              roadSafeX[updateY+2&31]=safeX;
            }
            lastSafeX=safeX;
            // The row above reads its bottom edge from this slot, which gives detectCollision the
            // slanted edge of each row.
            roadX[updateY+1&31]=currX;roadW[updateY]=currW;
            break;
          case 2:
            if(roadMode<4) {
              // Plants must clear the road edge at both the top and the bottom of a shifted row,
              // with a 4-pixel margin.
              leftEdge=currDx<0?currX:currX-currDx;
              rightEdge=currDx>0?currX+roadW[updateY]:currX-currDx+roadW[updateY];
              for(slot2=0;slot2<2;slot2++) {
                seed=seed*171%30269;
                pt=seed>>4&3;seed=seed*171%30269;
                plantY=rowTop+(seed>>2)%(33-plantW[pt]);
                for(flag=true;flag;) {
                  seed=seed*171%30269;
                  tmp=seed%386-16;
                  if(tmp+plantW[pt]<leftEdge-4 || tmp>rightEdge+4) flag=false;
                }
                rObjTemp[slot2*4]=slot2*4;rObjTemp[slot2*4+1]=pt;
                rObjTemp[slot2*4+2]=tmp;rObjTemp[slot2*4+3]=plantY;
              }
              if(rObjTemp[2]>rObjTemp[6]) {
                rObjTemp[0]=4;rObjTemp[4]=0;
              }
              for(slot2=0;slot2<8;slot2+=4) {
                bg.drawImage(blocks[rObjTemp[rObjTemp[slot2]+1]+1],
                rObjTemp[rObjTemp[slot2]+2],rObjTemp[rObjTemp[slot2]+3],this);
              }
            }
            else {
              // A crossing lasts exactly the three rows of modes 4, 5 and 6, then returns to the
              // wide road at the same edge.
              roadMode++;if(roadMode==7) roadMode=0;
              toX=currX;
            }
            break;
          case 3:
            // The copy 320 below makes the windowY jump invisible.
            bg.copyArea(0,rowTop,384,32,0,320);
            break;
        }
        for(bi=0;bi<3;bi++) {
          switch(cType[bi]) {
            case 1:
              cAbsY[bi]+=5;
              // Each rival steers toward the safe x of the row it is on, changing cDx by 1 per
              // frame, at most 6 and at most half the distance to go.
              tPos=roadSafeX[cAbsY[bi]+32>>5&31];
              if(cX[bi]<tPos) cDx[bi]=Math.min(cDx[bi]+1,Math.min(6,(tPos-cX[bi])/2));
                else if(cX[bi]>tPos) cDx[bi]=Math.max(cDx[bi]-1,Math.max(-6,(tPos-cX[bi])/2));
                else cDx[bi]=0;
              cX[bi]+=cDx[bi];
              if(cCount[bi]>0) {
                cCount[bi]--;
                tmp=wobbleList[cCount[bi]&3]+14;
              }
              else
                tmp=cLook[cDx[bi]+6];
              setDrawable(cX[bi]-bikeMid[(cDx[bi]+7)/3],absoluteY-cAbsY[bi]+24,
                 tmp,cX[bi]);
              leanBase=9*(tmp-29);
              // Samples nine points down the rival's sprite. Setting row to 9 ends the scan after
              // the first hit that changes its state; pickups (types 3 and 4) are ignored.
              for(row=0;row<9;row++) {
                detectCollision(cX[bi]+bLean[leanBase+row],
                  absoluteY - cAbsY[bi] + 25 + row * 5);
                if(collType>0) {
                  switch(collType) {
                    case 1:
                      row=9;
                      cCount[bi]=11;
                      cDx[bi] = Math.max(-3, Math.min(cDx[bi], 3));
                      cType[bi] = 2; cDamage[bi] += 6;
                      playSound(3);
                      break;
                    case 2:
                      // Hitting within the outer 4 or 5 pixels of the 44-wide object pushes the
                      // rider off to that side; a hit in the middle makes it tumble.
                      if(cX[bi]+bLean[leanBase+row]<rObjX[collNum]+4) {
                        cX[bi]=rObjX[collNum]-bLean[leanBase+row]-1;
                        cDx[bi]=-4;
                        cCount[bi]=12;cDamage[bi]+=5;
                        playSound(3);
                      }
                      else if(cX[bi]+bLean[leanBase+row]>rObjX[collNum]+39) {
                        cX[bi]=rObjX[collNum]+44-bLean[leanBase+row]+1;
                        cDx[bi]=4;
                        cCount[bi]=12;cDamage[bi]+=5;
                        playSound(3);
                      }
                      else {
                        cCount[bi]=11;
                        cDx[bi]=Math.max(-3,Math.min(cDx[bi],3));
                        cType[bi]=2;cDamage[bi]+=7;
                        playSound(3);
                      }
                      row=9;
                      break;
                    case 5:
                      row=9;
                      cX[bi]+=4;
                      cDx[bi]=4;
                      cCount[bi]=12;cDamage[bi]+=5;
                      playSound(3);
                      break;
                    case 6:
                      row=9;
                      cX[bi]-=4;
                      cDx[bi]=-4;
                      cCount[bi]=12;cDamage[bi]+=5;
                      playSound(3);
                      break;
                    case 7:row=9;
                      // Leaving the road or hitting the car wrecks the rider at once, because the
                      // damage exceeds the limit of 30.
                      cDamage[bi]=31;
                      break;
                  }
                }
              }
              // A rival touches the player when it is within 10 pixels sideways and its screen y
              // (absoluteY-cAbsY+24) lies between 154 and 214. Both are pushed apart and damaged.
              if(cX[bi]-bX<10 && bX-cX[bi]<10 && absoluteY-cAbsY[bi]>130 &&
                  absoluteY - cAbsY[bi] < 190 && bikeMode == 0) {
                if(cX[bi]<bX) {
                  bDx=3;cDx[bi]=-5;
                }
                else {
                  bDx=-3;cDx[bi]=5;
                }
                cDamage[bi]+=3;cCount[bi]=7;
                wobble=7;damage+=3;
                playSound(3);
              }
              if(cDamage[bi]>30) {
                cType[bi]=3;cEx[bi]=cX[bi];cEy[bi]=cAbsY[bi];
                // Clearing bikerData[...][0] keeps a wrecked rider from ever being added again.
                cCount[bi]=0;bikerData[cNum[bi]][0]=0;
                playSound(2);
              }
              break;
            case 2:
              cAbsY[bi]+=5;cCount[bi]--;
              setDrawable(cX[bi]-12,absoluteY-cAbsY[bi]+24,34,1000);
              setDrawable(cX[bi]+flyList[cCount[bi]],absoluteY-cAbsY[bi]+24,25,-1000);
              if(cCount[bi]==0) cType[bi]=1;
              break;
            case 3:
              tmp=0;
              // The wreck rolls on for 10 frames with its body drawn on top, then creeps 5, 4, 3,
              // 2, 1 pixels and stays put with priority 0.
              if(cCount[bi]<10) {
                tmp=1000;cAbsY[bi]+=5;cX[bi]+=cDx[bi];
              }
              else if(cCount[bi]<15) cAbsY[bi]+=15-cCount[bi];
              setDrawable(cX[bi]-11,absoluteY-cAbsY[bi]+24,35,tmp);
              fx=cCount[bi]<11?cX[bi]-11+flyList[cCount[bi]]:cX[bi]-9;
              setDrawable(fx,absoluteY-cAbsY[bi]+24,26,-1000);
              if(cCount[bi]<9) {
                cEy[bi]+=3;cEx[bi]-=cDx[bi]/2;fx2=cEx[bi]+fly2[cCount[bi]];
              }
              else fx2=cEx[bi]+2;
              setDrawable(cEx[bi],absoluteY-cEy[bi]+24,36,tmp-100);
              setDrawable(fx2,absoluteY-cEy[bi]+24,27,-1000);
              cCount[bi]++;
              break;
          }
          // A slot is freed once the rider is more than 41 ahead or 255 behind. Clearing [2] lets
          // a rider who has not been wrecked be added again later.
          if(cType[bi]>0 && (cAbsY[bi]-absoluteY>41 || absoluteY-cAbsY[bi]>255)) {
            bikerData[cNum[bi]][2]=0;cType[bi]=0;
          }
        }
        if(bikeMode==0) {
          leanBase=9*(bLook-15);
          for(row2=0;row2<9;row2++) {
            // The player's samples start at screen y 185, one below the sprite's top at 184, and
            // run 5 pixels apart.
            detectCollision(bX + bLean[leanBase + row2], 185 + row2 * 5);
            if (collType > 0) {
              switch(collType) {
                case 1:
                  row2=9;
                  wobble=11;
                  bikeMode=1;
                  speed=6;
                  bDx=Math.max(-3,Math.min(bDx,3));
                  damage+=7;
                  playSound(3);
                  break;
                case 2:
                  if(bX+bLean[leanBase+row2]<rObjX[collNum]+4) {
                    bX=rObjX[collNum]-bLean[leanBase+row2]-1;
                    wobble=12;damage+=5;
                    playSound(3);
                    bDx = -4;
                  }
                  else if(bX+bLean[leanBase+row2]>rObjX[collNum]+39) {
                    bX=rObjX[collNum]+44-bLean[leanBase+row2]+1;
                    wobble=12;damage+=5;
                    playSound(3);
                    bDx=4;
                  }
                  else {
                    wobble=11;bikeMode=1;
                    speed=6;
                    bDx=Math.max(-3,Math.min(bDx,3));
                    damage+=10;
                    playSound(3);
                  }
                  row2=9;
                  break;

                case 5:
                  row2=9;
                  bX+=4;wobble=12;damage+=5;
                  playSound(3);
                  bDx=4;
                  break;
                case 6:
                  row2=9;
                  bX-=4;wobble=12;damage+=5;
                  playSound(3);
                  bDx=-4;
                  break;
                case 3:
                // A pickup is erased in both copies of its row (collY and collY+320) with the
                // colour of the road it lies on. Type 4 lowers the damage by 15 and type 3 adds 10
                // stamina.
                case 4:tPos=rObjX[collNum];w=pieceW[10+collType];
                  tmp=pieceH[10+collType];
                  if(roadType[collNum]==0) bg.setColor(roadC1);
                    else bg.setColor(roadC2);
                  bg.fillRect(tPos,collY,w,tmp);
                  bg.fillRect(tPos,collY+320,w,tmp);
                  if(collType==4) {
                    damage-=15;playSound(5);
                  } else {
                    stamina+=10;playSound(4);
                  }
                  rObjType[collNum]=0;
                  break;
                case 7:
                  // A damage value of 41 is above 36, which triggers the crash sequence further
                  // down.
                  row2=9;damage=41;
                  break;
              }
            }
          }
        }
        if(carDir>=0) {
          setDrawable(carX,carY,carDir+23,carX);
          if(carY>280) {
            carDir=-1;AudioPlayer.player.stop(sounds[0]);
          }
        }
        // Copies the visible part of the buffer into the view before the sprites are drawn on top.
        bg.copyArea(0,windowY,384,256,0,24-windowY);
        if(toDraw>0) {
          // sort sprites by priority, then draw them back to front
          for(i=0;i<toDraw-1;i++) {
            for(j=i+1;j<toDraw;j++) {
              if(drwPri[i]>drwPri[j]) {
                swapPri=drwPri[j];drwPri[j]=drwPri[i];
                drwPri[i]=swapPri;
                tmp=drwIx[j];drwIx[j]=drwIx[i];
                drwIx[i]=tmp;
              }
            }
          }
          for(i=0;i<toDraw;i++) {
            j=drwIx[i];
            clippedbg.drawImage(pieces[drwLook[j]],drwX[j],drwY[j],this);
          }
        }
        // The gauge image is redrawn only when the speed changes, with the needle for speed-1.
        if(lastSpeed!=speed) {
          bg.drawImage(pieces[10],363,2,this);
          bg.setColor(Color.black);
          bg.drawLine(speedX[speed-1],speedY[speed-1],381,20);
          lastSpeed=speed;
        }
        if(lastStam!=stamina) {
          // An empty stamina sets pedal to 0, so speed falls to 1 unless the slope helps.
          if(stamina<=0) {
            pedal=0;stamina=0;
          }
          else if(stamina>40) stamina=40;
          // One pixel per point; only the changed stretch of the bar is painted, white when it
          // grows and black when it shrinks.
          if(lastStam<stamina) {
            tmp=labX[1]+labLen[1]+6+lastStam;
            bg.setColor(Color.white);bg.fillRect(tmp,9,stamina-lastStam,6);
          } else {
            tmp=labX[1]+labLen[1]+6+stamina;
            bg.setColor(Color.black);bg.fillRect(tmp,9,lastStam-stamina,6);
          }
          lastStam=stamina;
        }
        if(lastDam!=damage) {
          if(damage<0) damage=0;
            else if(damage>36) {
            damage=36;bikeMode=2;wobble=0;speed=4;
            wX=bX-5;wY=188;wDx=-bDx/2;
            playSound(2);
          }
          if(lastDam<damage) {
            tmp=labX[0]+labLen[0]+6+lastDam;
            bg.setColor(Color.red);bg.fillRect(tmp,9,damage-lastDam,6);
            totalDamage+=damage-lastDam;
          } else {
            tmp=labX[0]+labLen[0]+6+damage;
            bg.setColor(Color.black);bg.fillRect(tmp,9,lastDam-damage,6);
          }
          lastDam=damage;
        }
        // The clock is redrawn once every 10 frames and shows whole seconds; the else means the
        // finish test runs only on the other frames. For timer 1234 the digits read "02:03".
        if(timer%10==1) {
          bg.setColor(Color.black);bg.fillRect(labX[2]+labLen[2]+5,5,48,14);
          timeChars[4]=(char)(48+timer/10%10);timeChars[3]=(char)(48+timer/100%6);
          timeChars[1]=(char)(48+timer/600%10);timeChars[0]=(char)(48+timer/6000%10);
          bg.setColor(Color.white);
          bg.drawChars(timeChars,0,5,labX[2]+labLen[2]+6,18);
        }
        else if(absoluteY>=11574 && bikeMode==0) {
          gameState=2;

          AudioPlayer.player.stop(sounds[0]);
          counter=0;
        }
      }
      else if(gameState==2) {
        if(counter==14) {
          // The message appears at frame 14 and the total time, including tenths, at frame 55.
          bg.setColor(Color.white);center("CONGRATULATIONS!",148);
        }
        else if(counter==55) {
          bg.setColor(Color.black);
          bg.fillRect(0,0,384,298);
          gameState=3;
          counter=0;
          bg.setColor(Color.white);center("TOTAL TIME",70);
          timeChars[6]=(char)(48+timer%10);timeChars[4]=(char)(48+timer/10%10);
          timeChars[3]=(char)(48+timer/100%6);timeChars[1]=(char)(48+timer/600%10);
          timeChars[0]=(char)(48+timer/6000%10);timeText=new String(timeChars);
          center(timeText,105);
        }
      }
      else if(gameState==3) {
        if(counter==70) {
          listPos=10;
          // All times share the fixed "MM:SS.t" form, so string order equals time order. listPos
          // 10 means the time is not placed; a new entry starts with the name last typed.
          if(timeText.compareTo(highT[9])<0) {
            highT[9]=timeText;
            highN[9]=pName;
            listPos=9;
          }
          // Walks up the list, shifting each slower entry down one place so the new time ends at
          // its sorted position.
          for(idx=8;idx>=0;idx--) {
            if(timeText.compareTo(highT[idx])<0) {
              highN[idx+1]=highN[idx];
              highT[idx+1]=highT[idx];
              highT[idx]=timeText;highN[idx]=pName;
              listPos=idx;
            }
          }
          if(listPos<10) {
            drawHighscores(false);
            gameState=4;
          }
          else drawIntro();
        }
      }
      else if(gameState==0) {
        // Any key starts a race. Otherwise the intro and the highscores take turns every 150
        // frames; both drawing methods reset counter.
        if(pressedKey>0) prepareGame();
          else if(counter>150) {
          screenNum=(screenNum+1)%2;
          switch(screenNum) {
            case 0:drawIntro();break;
            case 1:drawHighscores(true);break;
          }
        }
      }
      else if(pressedKey!=0) {
        // In name entry each key acts once, because pressedKey is cleared below. Backspace
        // deletes, Enter leaves, and any other key is appended if the name stays under 147 pixels.
        if(pressedKey==Event.BACK_SPACE) {
          if(highN[listPos].length()>0) highN[listPos]=highN[listPos].substring(0,highN[listPos].length() - 1);
        }
        else if(pressedKey==Event.ENTER) gameState=0;
        else {
          // pName keeps the edited name, so the next high score starts with it.
          pName=highN[listPos]+(char)pressedKey;
          if(bigFM.stringWidth(pName)<147) highN[listPos]=pName;
        }
        pressedKey=0;
        bg.setColor(Color.black);
        bg.fillRect(39,43+20*listPos,149,14);
        bg.setColor(Color.white);
        bg.drawString(highN[listPos],40,55+20*listPos);
        x=bigFM.stringWidth(highN[listPos]);
        // Draws a text cursor just after the name.
        bg.drawLine(41+x,44+20*listPos,41+x,55+20*listPos);
        if(gameState==0) drawIntro();
      }
      repaint();
    }
  }

  /**
   * Puts rider bikerIdx into the first free slot at track distance y, on the safe x of ring row
   * (y+32)>>5&31.
   */
  public void addBiker(int y,int bikerIdx) {
    bikerData[bikerIdx][2]=1;addIdx=0;
    while(cType[addIdx]>0) addIdx++;
    cAbsY[addIdx]=y;cX[addIdx]=roadSafeX[y+32>>5&31];
    cDx[addIdx]=0;cType[addIdx]=1;cNum[addIdx]=bikerIdx;
    cCount[addIdx]=0;cDamage[addIdx]=0;
  }

  public void bump(int amount,int wobb) {
    wobble=wobb;damage+=amount;playSound(3);
  }

  public void bumpBiker(int b,int dam,int cnt) {
    cCount[b]=cnt;cDamage[b]+=dam;playSound(3);
  }

  // sets collType: 1-4 road objects, 5/6 left/right road edge, 7 off road or car
  public void detectCollision(int dcx,int dcy) {
    // rowOffset is the point's pixel offset from the top of the newest row. Whole rows of it count
    // down from updateY, and adding 31 keeps the index positive before the mask.
    rowOffset=(windowY-26&31)+dcy-24;rowSlot=(updateY+31-rowOffset/32)&31;
    // rowOffset becomes the point's offset inside its row, 0..31, for the object and edge tests.
    rowOffset&=31;collType=0;
    if(rObjType[rowSlot]>0 && dcx>=rObjX[rowSlot] &&
        dcx<rObjX[rowSlot]+objEW[rObjType[rowSlot]] &&
        rowOffset>=rObjY[rowSlot] &&
        rowOffset<rObjY[rowSlot]+objEH[rObjType[rowSlot]]) {
      collType=rObjType[rowSlot];
      collNum=rowSlot;
      // The buffer y of the object's top, used to erase a pickup.
      collY=windowY+dcy-24-rowOffset+rObjY[rowSlot];
    }
    switch(roadType[rowSlot]) {
      case 0:
      case 1:
        // A row's left edge slants from roadX of the row above, at its top, to its own roadX, at
        // its bottom. For example, 100 and 116 at rowOffset 16 give 108. Up to 10 pixels outside
        // the edge is an edge bump (5 or 6); more is off road (7).
        topEdge=roadX[rowSlot+1&31];bottomEdge=roadX[rowSlot];
        if(dcx<topEdge+(bottomEdge-topEdge)*rowOffset/32) {
          if(dcx<topEdge+(bottomEdge-topEdge)*rowOffset/32-10) collType=7;
            else collType=5;
        }
        else if(dcx>topEdge+roadW[rowSlot]+(bottomEdge-topEdge)*rowOffset/32) {
          if(dcx>topEdge+roadW[rowSlot]+(bottomEdge-topEdge)*rowOffset/32+10) collType=7;
            else collType=6;
        }
        break;
      case 2:
        // During narrowing the allowed band closes by half a pixel per pixel of depth; during
        // widening it opens.
        if(dcx < roadX[rowSlot] + 16 - rowOffset / 2) collType = 5;
          else if(dcx>roadX[rowSlot] + 144 + rowOffset / 2) collType = 6;
        break;
      case 3:
        if(dcx < roadX[rowSlot] - 16 + rowOffset / 2) collType = 5;
          else if(dcx>roadX[rowSlot] + 144 - rowOffset / 2) collType = 6;
        break;
    }
    if(carDir >= 0) {
      // carX and carY are view coordinates, like dcy, so the car's 88 by 34 box is tested
      // directly.
      if(dcx >= carX && dcy >= carY && dcx < carX + 88 && dcy < carY + 34) {
        collType = 7;playSound(1);
      }
    }
  }

  /**
   * Appends one sprite to this frame's draw list; run empties the list each frame by setting
   * toDraw to 0.
   */
  public void setDrawable(int x,int y,int look,int pri) {
    drwX[toDraw]=x;drwY[toDraw]=y;drwLook[toDraw]=look;drwPri[toDraw]=pri;
    drwIx[toDraw]=toDraw;toDraw++;
  }

  /**
   * The previous effect is stopped before a new one starts. Sound 1 is stopped only when sound 1
   * itself is requested again, so repeated car hits restart it instead of layering.
   */
  public void playSound(int snd) {
    if(playing>=0) {
      if(snd==1) AudioPlayer.player.stop(sounds[1]);
      if(playing!=1) AudioPlayer.player.stop(sounds[playing]);
    }
    try {sounds[snd].reset();}catch(IOException e) {}
    AudioPlayer.player.start(sounds[snd]);playing=snd;
  }

  /**
   * Centres s on the 385-pixel-wide area in the big font.
   */
  public void center(String s,int y) {
    bg.setFont(bigF);
    centerW=bigFM.stringWidth(s);
    bg.drawString(s,(385-centerW)/2,y);
  }

  // draws s word-wrapped to the given width, 12 pixels per line
  public void leftAdjust(String s,int texX,int texY,int width) {
    this.texX=texX;this.texY=texY;sDone=false;
    bg.setFont(smallF);
    while(!sDone) {
      texi=smallFM.stringWidth(s);
      if(texi>width) {
        texi=0;
        for(texj=1;texj<s.length();texj++)
          if(s.charAt(texj)==32 && smallFM.stringWidth(s.substring(0,texj))<width) texi=texj;
        bg.drawString(s.substring(0,texi),this.texX,this.texY);
        s=s.substring(texi+1,s.length());
      } else {
        bg.drawString(s,this.texX,this.texY);sDone=true;
      }
      this.texY+=12;
    }
  }

  /**
   * Creates the loop thread only if none is running, so repeated start calls do not add threads.
   */
  public void start() {
    if(life==null) {
      life=new Thread(this);life.start();
      nextTime=System.currentTimeMillis()+80;
    }
  }

  public void stop() {
    if(life!=null && life.isAlive()) {
      life.stop();AudioPlayer.player.stop(sounds[0]);
    }
    life=null;
  }

  /**
   * The key stays recorded until keyUp, so the race loop reads it on every frame while it is held.
   */
  public boolean keyDown(Event e,int key) {
    pressedKey=key;return false;
  }

  public boolean keyUp(Event e,int key) {
    pressedKey=0;return false;
  }

  public boolean mouseDown(Event e,int x,int y) {
    requestFocus();return false;
  }

  // step of the linear congruential generator used for the track
  public int randi() {
    seed=seed*171%30269;return seed;
  }

  /**
   * Overridden so the screen is not cleared before the buffer is drawn, which avoids flicker.
   * While racing, a blinking 3x3 marker is drawn on the minimap at column mapPos, at the profile
   * height.
   */
  public void update(Graphics g) {
    if(gameState>=0) g.drawImage(background,1,0,this);
    if(gameState==1) {
      g.setColor(flash[flashList[counter%10]]);
      g.fillRect(mapPos,278+heightData[mapPos],3,3);
    }
  }

  /**
   * Draws black border lines at x 0 and 385, either side of the buffer, which is drawn one pixel
   * in from the left.
   */
  public void paint(Graphics g) {
    g.setColor(Color.black);
    g.drawLine(0,0,0,298);g.drawLine(385,0,385,298);
    if(gameState>=0) g.drawImage(background,1,0,this);
  }
}
