/*
 * Lets a user choose image files in a Swing window and turns each one into a grid of dots, whose
 * colours are tile averages, written as text to out.txt. An approved file selection replaces the
 * shared image list. The Go button reads the four integer fields, cuts every image into tiles,
 * averages each tile's pixels that are not near-white, and writes one entry per tile as column,
 * row and palette index. One palette of hex colour strings is shared by all images in a run and is
 * written once, after the last image's record. Progress and errors go to the log area.
 */
package com.dornemex.converter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main extends JPanel implements ActionListener {

    /**
     * Palette of "0x"-prefixed hex strings, where a string's position is the index written into
     * dot entries; emptied at the start of each run so indices begin at 0.
     */
    ArrayList<String> colors = new ArrayList<String>();
    /**
     * Images decoded from the most recent approved selection, processed in selection order by
     * digify.
     */
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    Integer color_num = null;
    Integer tileHeight = 1;
    Integer tileWidth = 1;
    /**
     * A pixel is left out of its tile's average only when red, green and blue are all at or above
     * this value.
     */
    Integer grayTolerance = 235;
    Integer dotRadius = 14;
    /**
     * Writer for out.txt, opened anew on each run and closed in digify's finally block.
     */
    BufferedWriter out = null;
    JTextArea log = null;
    JFileChooser fileChooser = null;
    JButton openButton;
    JButton goButton;
    JFormattedTextField tileHeight_input;
    JFormattedTextField tileWidth_input;
    JFormattedTextField  grayTolerance_input;
    JFormattedTextField  dotRadius_input;


    public Main() {
        super(new BorderLayout());
        log = new JTextArea(25,80);
        log.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(log);

        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);

        openButton = new JButton("Select images");
        openButton.addActionListener(this);

        goButton = new JButton("Go");
        goButton.addActionListener(this);
    
        JPanel inputPanel = new JPanel();
        JLabel tileHeight_label = new JLabel("Tile Height :");
        tileHeight_input = new JFormattedTextField(NumberFormat.getIntegerInstance());
        tileHeight_input.setValue(tileHeight);
        tileHeight_input.setColumns(5);
        inputPanel.add(tileHeight_label);
        inputPanel.add(tileHeight_input);

        JLabel tileWidth_label = new JLabel("Tile Width :");
        tileWidth_input = new JFormattedTextField(NumberFormat.getIntegerInstance());
        tileWidth_input.setValue(tileWidth);
        tileWidth_input.setColumns(5);
        inputPanel.add(tileWidth_label);
        inputPanel.add(tileWidth_input);

        JLabel grayTolerance_label = new JLabel("Gray Tolerance :");
        grayTolerance_input = new JFormattedTextField(NumberFormat.getIntegerInstance());
        grayTolerance_input.setValue(grayTolerance);
        grayTolerance_input.setColumns(5);
        inputPanel.add(grayTolerance_label);
        inputPanel.add(grayTolerance_input);

        JLabel dotRadius_label = new JLabel("Dot Radius:");
        dotRadius_input = new JFormattedTextField(NumberFormat.getIntegerInstance());
        dotRadius_input.setValue(dotRadius);
        dotRadius_input.setColumns(5);
        inputPanel.add(dotRadius_label);
        inputPanel.add(dotRadius_input);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(openButton);
        buttonPanel.add(goButton);

        add(inputPanel, BorderLayout.PAGE_START);
        add(buttonPanel, BorderLayout.CENTER);
        add(logScrollPane, BorderLayout.PAGE_END);



        log.append("Image Digifier version 1.0 \n Author Sam Example");
        log.append("\nWelcome to the digifier. This program reads image files and outputs dot data to be used in the" +
                " finale of the Google I/O countdown clock. \n" +
                "Please do not use any transparent images unless you want some wacky results.");
        log.append("\n");
        log.append("\n Tile Width and Height are the dimensions of the tiles that the image will be broken up to. \n" +
                "Each tile will correspond to one dot and the colors of the pixels in the tile will be averaged" +
                " togather to create the dot color. \n" +
                " I've found that dividing the width or height by 100 gives you a fairly accurate value for this.");
        log.append("\n");
        log.append("\n The gray tolerance is a number between 0 and 255 that sets the maximum number that all three" +
                " numbers can be. \n" +
                "For example if the gray tolerance is 235 than any pixel that has red green and blue values" +
                " equal to or over 235 will not be included in a tiles average color.");
        log.append("\n");
        log.append("\n The dot radius is the size of the dots that will be loaded into chrome. \n" +
                "Note that anything smaller than 14 or larger than 16 tends to look pretty bad.");
        log.append("\n");


    }
    
    /**
     * Text in a field that is not a plain integer makes parseInt throw NumberFormatException,
     * which the IOException handler below does not catch, so the method ends before any file is
     * opened.
     */
    public void digify(){
        tileHeight = Integer.parseInt(tileHeight_input.getText());
        tileWidth = Integer.parseInt(tileWidth_input.getText());
        grayTolerance = Integer.parseInt(grayTolerance_input.getText());
        dotRadius = Integer.parseInt(dotRadius_input.getText());

        try{
            // Create file
            out = new BufferedWriter(new FileWriter("out.txt"), 40000);

            BufferedImage img = null;
            BufferedImage subImg = null;
            int red,green,blue,count, clr;

            String color = null;
            color_num = 0;
            colors.removeAll(colors);
            for (int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
                // Each image gets its own record, with dotRadius as incr and a fixed size of 30.
                out.write("\n{\"grid\": {\"incr\": "+ dotRadius +", \"size\": 30}, \"dots\": [");
                img = images.get(imageIndex);

                // Tile counts use integer division, so leftover pixels are dropped: a
                // 250-pixel-wide image with tileWidth 100 gives columns 0 and 1, and the last 50
                // pixels are never read; a tile size of 0 throws ArithmeticException here.
                for (int i = 0; i < (img.getWidth()/tileWidth); i++){
                    for(int j = 0; j < ( img.getHeight()/tileHeight); j++){
                        red = 0;
                        green = 0;
                        blue = 0;
                        count = 0;
                        // i is the tile column and j the tile row, and both are written as the
                        // dot's coordinates.
                        subImg = img.getSubimage(i * tileWidth, j* tileHeight, tileWidth, tileHeight);
                        for (int h = 0; h < subImg.getWidth(); h++){
                            for (int k = 0; k < subImg.getHeight(); k++){
                                int pixelColor = subImg.getRGB(h,k);
                                // Only the low 24 bits are read, so alpha is ignored and
                                // transparent pixels count with whatever colour values they hold.
                                int pixelRed = (pixelColor & 0xff0000) >> 16;
                                int pixelGreen = (pixelColor & 0xff00) >> 8;
                                int pixelBlue = pixelColor & 0xff;
                                // With tolerance 235, the pixel (240,240,230) is counted because
                                // blue is below 235, while (240,236,250) is skipped.
                                if(pixelRed < grayTolerance || pixelGreen < grayTolerance || pixelBlue < grayTolerance){
                                    red += pixelRed;
                                    green += pixelGreen;
                                    blue += pixelBlue;
                                    count++;
                                }
                            }
                        }
                        // A tile whose pixels were all skipped has count 0 and produces no dot,
                        // which also avoids dividing by zero.
                        if(count != 0){
                            red = red / count;
                            green = green / count;
                            blue = blue / count;

                            // Averages are in 0..255, so the Color constructor accepts them;
                            // masking off alpha leaves just the 24-bit colour.
                            clr = new Color(red,green,blue).getRGB();
                            // toHexString drops leading zeros, so pure blue (0,0,255) becomes
                            // "0xff" rather than "0x0000ff"; a tile whose average is exactly white
                            // gets no dot.
                            if(!Integer.toHexString(clr & 0x00ffffff).equals("ffffff")){
                                color = "0x" + Integer.toHexString(clr & 0x00ffffff);

                                // A string is added only when it is absent, so each appears once
                                // and lastIndexOf returns its single position.
                                if(colors.contains(color)){
                                    color_num = colors.lastIndexOf(color);
                                }else{
                                    colors.add(color);
                                    color_num = colors.size() - 1;
                                }
                                // Every entry, including the last, is followed by a comma, and so
                                // is every record.
                                out.write(" ["+ i + "," + j + "," + color_num + "],");
                            }
                        }
                        

                    }
                }
                out.write("]},");
            }
            out.flush();
            // List.toString writes the palette unquoted, for example "[0xff, 0x1a2b3c]", after all
            // image records.
            out.write("\n" +colors.toString());
            out.flush();





            log.append("\nDigified files, data is in out.txt");

        }catch (IOException e){

            //Catch exception if any
            log.append(e.toString());
        }finally{
            // Closing in finally releases the file even after a write error; a failure while
            // closing is logged, not rethrown.
            if(out != null){
                try{
                    out.close();
                }catch(IOException e){
                    log.append(e.toString());
                }
            }
        }

    }



    public static void main(String[] args) {
        // The window is built on the event dispatch thread, which is also where button handlers,
        // and so the whole conversion, run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //Turn off metal's use of bold fonts
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                createAndShowGUI();
            }
        });
    }

    public static void createAndShowGUI() {
        JFrame frame = new JFrame("Digifier");
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.add(new Main());

        // Pack sizes the frame to its components' preferred sizes, including the 25-by-80 log.
        frame.pack();
        frame.setVisible(true);
    }

    //Handle button clicks
    public void actionPerformed(ActionEvent e) {

        // Both buttons register this panel as their listener, so the event source decides which
        // action runs.
        if (e.getSource() == openButton) {
            int returnVal = fileChooser.showOpenDialog(Main.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // The old images are cleared only after an approved choice; cancelling the dialog
                // keeps the previous list.
                images.removeAll(images);
                loadFiles(fileChooser.getSelectedFiles());
            }
        }else if (e.getSource() == goButton){
            digify();
        }
    }

    /**
     * Appends to the image list without clearing it, and handles each file on its own, so an
     * unreadable file is logged and skipped while the rest still load.
     */
    public void loadFiles(File[] files){
        for (File file : files) {
            try{
                BufferedImage image = ImageIO.read(file);
                // ImageIO.read returns null when no reader knows the file's format.
                if(image == null){
                    // Turning the null result into an IOException sends unsupported formats
                    // through the same log message as read errors.
                    throw new IOException("No image reader for " + file.getPath());
                }
                images.add(image);
                log.append("\nLoaded "+file.getPath());
            }catch(IOException e){
                log.append("\nUnable to open File: "+ file.getPath());
            }
        }
    }
}
