/*
 * Loads or saves a simulation on a SwingWorker while a small window over the main frame shows
 * status messages and rendering is paused. openFile and openSimulation show the window, cancel any
 * running task and start a new LoadTask in open or save mode. The task publishes status strings
 * that process() shows in the window's heading label. done() hands the result or exception to
 * SimphyFrame's onLoadComplete or onSaveComplete and resumes the animator. Opening parses the XML
 * and applies it on the event thread. Saving serializes under WorldSimulation.LOCK and zips the
 * XML with textures, sounds, resource files and a screenshot.
 */
package org.dornenor.simphy.controls;

import com.jogamp.opengl.util.FPSAnimator;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.ResourceState;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.xml.SimulationParser;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dornenor.simphy.xml.XmlFormatter;

public class SimulationOpener
{
   /**
    * Created on the first setLoadingVisible(true) and reused afterwards; the two labels exist only
    * once it does, which is why setMessage checks the window for null.
    */
   private JWindow loadingWindow = null;
   private FPSAnimator animator;
   
   private JLabel iconLabel; private JLabel messageLabel;
   /**
    * Stored by setProgress and read back by getProgress; nothing here draws it.
    */
   private double progress = 0.0;
   
   /**
    * The most recent task; setProgress sends messages through it and does nothing while it is
    * null.
    */
   LoadTask loader;
   
   /**
    * HTML heading chosen by startOpen or startSave and put in front of every message in
    * setMessage.
    */
   private String titlePrefix;
   private final static Border padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
   /**
    * Set only by openFile and handed to onLoadComplete in done(); openSimulation leaves the
    * previous value.
    */
   private boolean interactive = false;
   
   public SimulationOpener(FPSAnimator animator)
   {
      this.animator = animator;
   }
   
   public void setLoadingVisible(boolean visible)
   {
      if (visible)
      {
         if (this.loadingWindow == null)
         {
            JPanel content = new JPanel(new BorderLayout());
            content.setOpaque(false);
            this.iconLabel = new JLabel("<html><h3>Loading ...</h3>");
            this.messageLabel = new JLabel(" ");
            
            iconLabel.setIcon(Icons.simphyLogoIcon);
            
            content.add(iconLabel, BorderLayout.NORTH);
            content.add(this.messageLabel, BorderLayout.CENTER);
            content.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("ToolTip.border"), padding));
            content.setBackground(UIManager.getColor("ToolTip.background"));
            
            // The window is owned by SimphyFrame.instance, which must already exist here.
            this.loadingWindow = new JWindow(SimphyFrame.instance);
            this.loadingWindow.setContentPane(content);
            loadingWindow.setFocusable(false);
            this.loadingWindow.setAlwaysOnTop(true);
            this.loadingWindow.pack();
         }
         
         // Showing is queued, so this method returns before the window is visible, and
         // isLoadingVisible can still return false right after the call.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               // Rendering is paused before the window is shown, on this thread: a pause from another
               // thread waits for the animator, and a resume on this thread meanwhile would be undone
               // by it, leaving the animator stopped. It resumes when the window is hidden or when
               // the task's done() runs.
               animator.pause();
               loadingWindow.setLocationRelativeTo(null);
               loadingWindow.setAlwaysOnTop(true);
               loadingWindow.pack();
               // Opacity 0.8 is applied only where the screen supports uniform translucency;
               // elsewhere the window stays opaque.
               if (loadingWindow.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT))
                  loadingWindow.setOpacity(0.8f);
               loadingWindow.setVisible(true);
            }
         });
      }
      else if (this.loadingWindow != null && this.loadingWindow.isVisible())
      {
         this.loadingWindow.setVisible(false);
         SimphyFrame.instance.requestFocus();
         this.animator.resume();
      }
   }
   
   /**
    * The message reaches the label on the event thread through the task's publish and process().
    */
   public void setProgress(double value, String message)
   {
      if(this.loader == null) return;
      
      this.progress = value;
      loader.publishMessage(message);
   }
   
   public double getProgress() {
      return this.progress;
   }
   
   public boolean isLoadingVisible()
   {
      if (this.loadingWindow != null && this.loadingWindow.isVisible()) return true;
      return false;
   }
   
   public void setMessage(String message)
   {
      if (this.loadingWindow == null) return;
      
      // Messages replace the heading label's text; messageLabel keeps the single space it was
      // given.
      this.iconLabel.setText(titlePrefix + message);
   }
   
   public void openFile(File file, boolean interactive)
   {
      this.interactive = interactive;
      this.setLoadingVisible(true);
      
      // Cancelling still runs the old task's done(): its get() throws CancellationException, so it
      // reports a failure for its own file and resumes the animator.
      if(this.loader != null)
         this.loader.cancel(true);
      
      this.loader = new LoadTask();
      loader.startOpen(file);
   }
   
   public void openSimulation(File file, WorldSimulation simulation)
   {
      // Pauses at once on the calling thread, before the pause queued by setLoadingVisible runs.
      this.animator.pause();
      this.setLoadingVisible(true);
      
      if(this.loader != null)
         this.loader.cancel(true);
         
      this.loader = new LoadTask();
      loader.startSave(file, simulation);
   }
   
   /**
    * A SwingWorker runs only once, so each open or save builds a new LoadTask; fromFile picks the
    * mode. The simulation field is the input when saving and the result when opening.
    */
   protected class LoadTask extends SwingWorker<WorldSimulation, String>
   {
      File file;
      WorldSimulation simulation = null;
      /**
       * Filled only when opening an archive; startSave leaves it null.
       */
      Image screenshot = null;
      private boolean fromFile = false;
      
      /** Opens the given file in the background and loads its
       * {@link WorldSimulation}. For saving a {@link WorldSimulation},
       * use {@link LoadTask#startSave(File, WorldSimulation)}.
       */
      protected void startOpen(File file)
      {
         this.file = file;
         this.simulation = null;
         
         this.fromFile = true;
         SimulationOpener.this.titlePrefix = "<html><h2>Opening Simulation</h2>";
         SimulationOpener.this.setMessage("Reading File ");
         
         // execute() returns at once; doInBackground runs on a worker thread and done() later runs
         // on the event thread.
         this.execute();
      }
      
      /** Serializes and saves the given {@link WorldSimulation} to the
       * given {@link File}. This method should only be used for saving
       * a {@link WorldSimulation}.
       */
      protected void startSave(File file, WorldSimulation simulation)
      {
         this.file = file;
         this.simulation = simulation;
         
         this.fromFile = false;
         SimulationOpener.this.titlePrefix = "<html><h2>Saving Simulation</h2>";
         SimulationOpener.this.setMessage("Saving Simulation ");
         
         this.execute();
      }
      
      /** Called by doInBackground() */
      protected WorldSimulation performTask() throws Exception
      {
         if(this.fromFile)
         {
            this.publish("Opening File ..");
            
            File tempDir = this.file;
            String uuidString = "";
            
            // Files ending in xml or xmp are parsed directly. Any other file goes through
            // SimphyFrame.extractSimulationXml, and a screenshot.png beside the resolved file is read if
            // present. A failed read only leaves the screenshot null.
            if (!this.file.getName().endsWith("xml") && !this.file.getName().endsWith("xmp"))
            {
               // The screenshot is looked up in the parent directory of the file this returns, not
               // beside the chosen file.
               tempDir = SimphyFrame.extractSimulationXml(this.file);
               
               try
               {
                  if (new File(tempDir.getParentFile(), "screenshot.png").exists())
                     this.screenshot = ImageIO.read(new File(tempDir.getParentFile(), "screenshot.png"));
               } catch (Exception ex) {
                  this.screenshot = null;
               }
            }
            
            uuidString = tempDir.getName().substring(0, tempDir.getName().length() - 4);
            
            this.publish("Reading File ..");
            this.simulation = SimulationParser.loadFile(tempDir);
            // sourceName records the path the user chose, not the extracted XML file.
            simulation.sourceName = this.file.getPath();
            
            this.publish("Creating Simulations..");
            // Equal values pass: with speedFactor 1 and a license ordinal of 1 the simulation is
            // applied, while speedFactor 2 against ordinal 1 is rejected.
            boolean rightVersion = simulation.speedFactor <= Version.license.ordinal();
            
            if (rightVersion)
            {
               // The frame's Swing state changes on the event thread: from this worker, setTitle
               // could deadlock with a canvas frame holding the toolkit lock.
               final WorldSimulation loaded = simulation;
               // invokeAndWait blocks the worker until the simulation is applied; an exception
               // thrown in run comes back wrapped in InvocationTargetException and so reaches
               // done() as a failure.
               SwingUtilities.invokeAndWait(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     synchronized(WorldSimulation.LOCK)
                     {
                        SimphyFrame.instance.applySimulation(loaded, true);
                     }
                  }
               });
            }
            else
            {
               // Hides the window from the worker thread before failing; the IOException reaches
               // done() wrapped by get() and is reported through onLoadComplete.
               SimulationOpener.this.setLoadingVisible(false);
               throw new IOException(Messages.lookup("dialog.open.invalidaccess.title"));
            }
            
         }
         else
         {
            this.publish("Creating File ..");
            
            String xml = "";
            String defaultSaveName = WorldSimulation.DEFAULT_NAME;
            
            synchronized(WorldSimulation.LOCK)
            {
               // The flag stays set through formatting below and is cleared only after it, outside
               // the lock.
               SimulationSerializer.serializing = true;
               String world = simulation.getWorld().getUserData().toString();
               
               // Without a status text, fall back to the world's user data
               if (simulation.statusText == null) simulation.statusText = world;
               
               xml = SimulationSerializer.serialize(simulation);
            }
            
            // Format the XML
            xml = new XmlFormatter(2).format(xml);
            SimulationSerializer.serializing = false;
            
            this.publish("Writing File ..");
            
            // Write the file
            File tempFile = File.createTempFile(this.file.getName(), ".xml");
            
            try
            {
               try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")))
               {
                  out.write(xml);
               }
               
               this.publish("Saving Simulation ..");
               
               this.writeArchive(this.file, tempFile);
            }
            finally
            {
               // Runs whether the write or the archive step failed, so the temporary XML is
               // removed either way.
               tempFile.delete();
            }
         }
         
         // When saving, this returns the simulation that was passed in, since a failed archive
         // throws before reaching here.
         return this.simulation;
      }
      
      /** Publishes a message to the given SwingWorker instance.
       */
      protected void publishMessage(String message)
      {
         this.publish(message);
      }
      
      @Override
      protected void process(List<String> messages)
      {
         // Publishes may arrive in batches; only the newest message is shown, as earlier ones are
         // already stale.
         SimulationOpener.this.setMessage(messages.get(messages.size() - 1));
      }
      
      @Override
      protected void done()
      {
         try
         {
            // get() rethrows a failure from performTask wrapped in ExecutionException, or throws
            // CancellationException after cancel, and both go to the catch block.
            this.simulation = get();
            
            // Send the result to SimphyFrame
            if(this.fromFile)
               SimphyFrame.instance.onLoadComplete(this.file, this.simulation, this.screenshot, SimulationOpener.this.interactive, null);
            else
               SimphyFrame.instance.onSaveComplete(this.file, this.simulation, null);
            
         }
         catch (Exception ex)
         {
            if(this.fromFile)
               SimphyFrame.instance.onLoadComplete(this.file, null, null, SimulationOpener.this.interactive, ex);
            else
               SimphyFrame.instance.onSaveComplete(this.file, null, ex);
         }
         
         // Reached on success, failure and cancellation alike.
         SimulationOpener.this.animator.resume();
      }
      
      private void writeArchive(File file, File simulationFile) throws IOException
      {
         // Texture keys are copied into an array first and serve as the zip entry names for their
         // files.
         String[] textureNames = TextureManager.getTexMap().keySet().toArray(new String[0]);
         String uuidString = FileUtilities.fileNameWithoutExtension(file.getName());
         
         try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
              ZipOutputStream zippedOutputStream = new ZipOutputStream(fos))
         {
            // We will now add the xml to the archive along with all textures, sound effects and external files
            // 1. Simulation XML
            this.publish("Saving Simulations ..");
            String error = this.addZipEntry(simulationFile, "simulation.xml", zippedOutputStream);
            // Only a failure on the XML entry aborts the save; errors returned for textures,
            // sounds and resource files are dropped and those entries are left out.
            if (error != null) throw new IOException(error);
            
            // 2. Texture
            this.publish("Saving Textures ..");
            double increment = 25 / Math.max(textureNames.length, 1);

            if (textureNames.length > 0)
            {
               for (String tex : textureNames)
               {
                  TextureResource texture = TextureManager.getTexture(tex);
                  
                  // Textures that are missing or failed to load are skipped.
                  if (texture == null || texture.getState() == ResourceState.LoadState.ERR) continue;
                  
                  File textureFile = texture.getResourceFile();
                  
                  // Remember, internal textures are not stored
                  if (textureFile != null 
                        && textureFile.exists()
                        && !textureFile.getPath().startsWith("/org/dornenor/"))
                  {
                     this.addZipEntry(textureFile, tex, zippedOutputStream);
                     this.publish("Saving Textures ..");
                  }
               }
            }
            
            // 3. Sounds and resource files
            this.publish("Saving Sounds ..");
            increment = 20 / Math.max(SoundManager.getAllSounds().size() + FilesManager.getAllFiles().size(), 1);
            
            // Sounds are stored only once SoundManager is initialised; resource files are stored
            // regardless. Both use the bare file name as entry name, so a second file with the
            // same name makes putNextEntry throw a duplicate-entry ZipException, which addZipEntry
            // returns and this loop ignores.
            if(SoundManager.isInitialised())
               for(Audio se : SoundManager.getAllSounds())
               {
                  File soundFile = se.getFile();
                  
                  if(soundFile != null && soundFile.exists())
                  {
                     this.addZipEntry(soundFile, soundFile.getName(), zippedOutputStream);
                     this.publish("Saving Sounds ..");
                  }
               }
            
            if(FilesManager.getAllFiles().size() > 0)
               for(FileResource fr : FilesManager.getAllFiles())
               {
                  File resFile = fr.getResourceFile();
                  
                  if(resFile != null && resFile.exists())
                  {
                     this.addZipEntry(resFile, resFile.getName(), zippedOutputStream);
                     this.publish("Saving Resource Files ..");
                  }
               }
            // 4. Write Screenshot
            this.publish("Saving ScreenShot ..");
            try
            {
               // The temp file is added even when there is no image to write, giving an empty
               // screenshot.png; it is removed only on JVM exit.
               File screenshot =  File.createTempFile("screenshot", ".png");

               if(this.screenshot != null && screenshot != null)
                  ImageIO.write((RenderedImage) this.screenshot, "png", screenshot);

               this.addZipEntry(screenshot, "screenshot.png", zippedOutputStream);
               screenshot.deleteOnExit();
            } catch (Exception ex) {
               if(SimphyFrame.debugMode) System.out.println("Failed to take screenshot" + ex.getMessage());
            }

            // Finish writing
            this.publish("Saved Successfully ..");
         }
         catch (Exception ex)
         {
            // Any failure while writing clears the result and surfaces as an IOException carrying
            // only the original message.
            this.simulation = null;
            if(SimphyFrame.debugMode) ex.printStackTrace();
            
            // TODO: Do something when the archive cannot be written
            throw new IOException(ex.getMessage());
         }
      }
      
      private String addZipEntry(File file, String name, ZipOutputStream zippedOutputStream)
      {
         // Returns the error message, or null when the entry was written.
         if(SimphyFrame.debugMode) System.out.println("Writing '" + file.getName() + "' to zip file");
         try
         {
            try (FileInputStream inputStream = new FileInputStream(file))
            {
               zippedOutputStream.putNextEntry(new ZipEntry(name));
               byte[] buffer = new byte[1024];
               int length;
               // read returns -1 only at end of stream, so the loop copies the whole file in
               // 1024-byte chunks.
               while ((length = inputStream.read(buffer)) >= 0) {
                  zippedOutputStream.write(buffer, 0, length);
               }
               zippedOutputStream.closeEntry();
            }
            return null;
         }
         catch (Exception ex)
         {
            // Single entry failed. Return error.
            return ex.getMessage();
         }
      }

      /* (non-Javadoc)
       * @see javax.swing.SwingWorker#doInBackground()
       */
      @Override
      protected WorldSimulation doInBackground() throws Exception
      {
         // Whatever performTask throws is held by the SwingWorker and rethrown from get() in
         // done().
         return performTask();
      }
   }
}
