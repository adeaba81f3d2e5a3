/*
 * Emulates an Amstrad CPC around the z80 superclass: gate array memory banking and palette, a 6845
 * CRTC, an 82C55 PPI that drives the PSG registers and the keyboard matrix, and a uPD765-style
 * floppy controller that reads standard and extended DSK images. Memory reads and writes go
 * through per-bank tables that amstrad_update_mem rebuilds, and inb and outb route port accesses
 * by which address bits are clear. Screen writes seen by pokeb update a shadow copy and a linked
 * change list, which screenPaint drains into the pix buffer unless a palette or mode change forces
 * a full redraw. interrupt paints the buffer on every call. On every sixth call it also serves the
 * pause, reset, speed and throttle requests that the AWT event handlers set. The pen decode tables
 * are built only in reset(), so rendering before a reset sees pen 0 for every byte.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextField;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The public peekb, pokeb, peekw, pokew, inb, outb and interrupt methods map 16-bit addresses and
 * port numbers onto the RAM/ROM tables and the device emulations. interrupt ends by returning
 * super.interrupt().
 */
public class amstrad extends z80 {

    // Screen Size
    final int SCREEN_WIDTH = 640;
    /**
     * The canvas is sized from these to 648 by 208. The pixel buffer is nPixelsWide by nPixelsHigh
     * (800 by 600), so the canvas shows only the top-left part of the drawn image.
     */
    final int SCREEN_HEIGHT = 200;
    final int BORDER_WIDTH = 8;
    final int BORDER_HEIGHT = 8;


    // Graphics Handles
    public Graphics canvasGraphics = null;
    public Graphics bufferGraphics = null;
    /**
     * Image built from MemImage over pix; paintBuffer draws it onto the canvas at 0,0.
     */
    public Image bufferImage = null;

    // Memory ImageSource
    public MemoryImageSource MemImage = null;


    // Canvas and parent container for the screen
    public Container parent = null;
    public Canvas canvas = null;


    // TextField for entering URLs and filenames
    public TextField urlField = null;

    // The pixel array has its own size.....
    public int W, H;





    /*
       Disk Image stuff
      */

    /* disk image data */
    private int[] diskimage_data;
    /**
     * loadDiskImage sets this to 0 for a standard DSK, 1 for an extended DSK and -1 for data that
     * matches neither header.
     */
    private int diskimage_type;
    /**
     * Byte offset of each track block in diskimage_data, indexed (track << 1) + side, so 168
     * entries cover 84 two-sided tracks. An offset of 0 marks a track that is absent or
     * unformatted, and each dsk_* reader returns early on it.
     */
    private int[] diskimage_track_offsets = new int[168];
    /**
     * Start of each sector's data, relative to its track block, for the one track last set up by
     * dsk_setup_sector_offsets; at most 21 sectors fit.
     */
    private int[] diskimage_sector_offsets = new int[21];

    // Local copy of pixel data
    int[] pix;


    /*
       Amstrad CPC ASIC stuff
    */

    // Table of graphics decode values
    private int[] amstrad_mode0_gfx_decode = new int[256];
    /**
     * Byte-to-pen lookup tables filled by graphics_decode_setup. Each entry gives the pen of the
     * leftmost pixel held in the byte, and the renderers shift the byte left to bring the next
     * pixel into the same bit positions.
     */
    private int[] amstrad_mode1_gfx_decode = new int[256];
    private int[] amstrad_mode2_gfx_decode = new int[256];



    /*
       Amstrad CPC keyboard
     */

    // Inverted state of CPC hardware keyboard
    private int[] amstrad_keyboard = new int[16];
    // CPC keyboard line pressed
    private int amstrad_keyboard_line;



    /*
       CRTC Stuff
      */

    // 6845 CRTC registers
    private int[] crtc_registers = new int[32];

    // Index of last CRTC register used
    private int crtc_regindex;



    /*
        PSG Stuff
      */

    // PSG Registers
    private int[] psg_registers = new int[16];

    // Index of last PSG register used
    private int psg_regindex;




    /*
        PPI Stuff
     */

    private final int PPI_CONTROL_FUNCTION = 0x80;
    /**
     * Bit meanings of a control word written with bit 7 set. With bit 7 clear, ppi_write_control
     * instead sets or clears a single port C bit.
     */
    private final int PPI_CONTROL_PORT_A_CU_MODE1 = 0x40;
    private final int PPI_CONTROL_PORT_A_CU_MODE0 = 0x20;
    private final int PPI_CONTROL_PORT_A_IO = 0x10;
    private final int PPI_CONTROL_PORT_C_UPPER_IO = 0x08;
    private final int PPI_CONTROL_PORT_B_CL_MODE = 0x04;
    private final int PPI_CONTROL_PORT_B_IO = 0x02;
    private final int PPI_CONTROL_PORT_C_LOWER_IO = 0x01;

    /**
     * ppi_latches keeps the last value written to each port. A 1 bit in ppi_io marks that bit of
     * the port as an input, so ppi_read_port and ppi_write_port choose between latch and input bit
     * by bit.
     */
    private int[] ppi_latches = new int[3], ppi_io = new int[3];

    /**
     * Last mode-set control word; its PORT_A_IO, PORT_B_IO and two PORT_C bits decide ppi_io.
     */
    private int ppi_control;

    // Raw data copied to port
    private int[] ppi_outputs = new int[3];

    // Raw data copied from port
    private int[] ppi_inputs = new int[3];




    // Amstrad GA portion
    public int amstrad_urom_location;  // Memory location of ROM data
    /**
     * The location uses peekb's source codes (0 RAM, 1 OS ROM array, 2 AMSDOS ROM array). The
     * upper ROM reaches bank 3 only while bit 3 of amstrad_ga_rom_mode is clear.
     */
    public int amstrad_urom_offset;    // Offset in ROM data
    public int amstrad_urom_selected;  // ROM data number

    // Pen Colour Palette
    public int[] amstrad_ga_colour_pal = new int[18];

    // Corresponding Colours
    private int[] amstrad_ga_render_colour = new int[18];

    /**
     * amstrad_ga_rom_mode keeps the last gate array byte of class 0x80. Bits 0-1 select the screen
     * mode used by amstrad_render_mode_x, bit 2 set unmaps the lower ROM from bank 0, and bit 3
     * set unmaps the upper ROM from bank 3.
     */
    public int amstrad_ga_penselect, amstrad_ga_pendata, amstrad_ga_rom_mode;

    /**
     * Last class 0xc0 byte; its low three bits choose a row of amstrad_ram_configs.
     */
    public int amstrad_ga_ram_config;

    // Current memory map
    public int[] amstrad_ram_location = new int[4];
    /**
     * Per 16K CPU bank, location is the peekb source code and offset is the start of the 16K block
     * in amstrad_memory. Case 0xc0 of amstrad_ga_write sets every location to 0 and each offset to
     * the block number shifted left by 14.
     */
    public int[] amstrad_ram_offset = new int[4];

    /**
     * Eight rows of four block numbers (0-7), one block per CPU bank, filled by amstrad_ga_reset
     * and indexed (config << 2) + bank.
     */
    public int[] amstrad_ram_configs = new int[8 * 4];


    /**
     * Of these bits, fdc_do_seek tests only DISK_INSERTED. loadDiskImage sets it for drive 0, and
     * fdc_reset clears both drives.
     */
    private final int DRIVE_STATUS_DRIVE_PRESENT = 0x01;
    private final int DRIVE_STATUS_DISK_INSERTED = 0x02;

    /**
     * Per-drive ID counter, advanced before each drive_get_id. dsk_get_id wraps it modulo the
     * number of sectors on the track.
     */
    private int[] drive_id_index = new int[2];

    // Status of drive
    private int[] drive_status = new int[2];

    /**
     * Track each drive's head sits on, set by drive_seek and used by every drive_* lookup.
     */
    private int[] drive_current_track = new int[2];

    private int[] drive_track_last_accessed = new int[2];

    private int[] drive_side_last_accessed = new int[2];


    private int[] fdc_id_buffer = new int[6];

    /**
     * fdc_transfer_count is the number of bytes still to move in the current phase.
     * fdc_transfer_position is the next index in the array that phase uses: command bytes,
     * execution buffer or result bytes.
     */
    private int fdc_transfer_count, fdc_transfer_position;

    /**
     * One of the FDC_PHASE_* values; fdc_write_data_register and fdc_read_data_register switch on
     * it.
     */
    private int fdc_phase;

    // FDC command bytes
    private int[] fdc_command_bytes = new int[12];

    /**
     * Laid out as ST0, ST1, ST2, then C, H, R, N at indexes 3-6 for seven-byte results. dsk_get_id
     * writes indexes 3-6 directly.
     */
    private int[] fdc_result_bytes = new int[12];

    /**
     * Holds one sector for the read data transfer. A sector of 0x80 << N values fits while N is at
     * most 5 (4096).
     */
    private int[] fdc_execution_buffer = new int[8096];

    // FDC status registers
    private int[] fdc_status_registers = new int[4];

    /**
     * Combination of FDC_MSR_* bits, returned unchanged by fdc_read_main_status_register.
     */
    private int fdc_main_status_register;

    /**
     * Target track of the last seek or recalibrate. Sense Interrupt Status returns it as its
     * second byte even when the seek did not move the head.
     */
    private int fdc_dest_track;
    /**
     * Each command that uses fdc_drive and fdc_side decodes them again from command byte 1.
     */
    private int fdc_id_index, fdc_drive, fdc_side;


    /**
     * Phases run from the first command byte, through further command bytes, to execution read and
     * result, and fdc_idle then returns to the first command byte.
     */
    private final int FDC_PHASE_WRITE_FIRST_COMMAND_BYTE = 0;
    private final int FDC_PHASE_WRITE_COMMAND_BYTES = 1;
    private final int FDC_PHASE_EXECUTION_PHASE_WRITE = 2;
    private final int FDC_PHASE_EXECUTION_PHASE_READ = 3;
    private final int FDC_PHASE_RESULT_PHASE = 4;

    /**
     * Main status register bits. fdc_idle leaves only DATA_REQUEST among direction, execution and
     * busy; the read and result phases add DATA_DIRECTION to mark data flowing to the CPU.
     */
    private final int FDC_MSR_DATA_REQUEST = 0x80;
    private final int FDC_MSR_DATA_DIRECTION = 0x40;
    private final int FDC_MSR_EXECUTION_PHASE = 0x20;
    private final int FDC_MSR_BUSY = 0x10;
    private final int FDC_MSR_FDD_3_BUSY = 0x08;
    private final int FDC_MSR_FDD_2_BUSY = 0x04;
    private final int FDC_MSR_FDD_1_BUSY = 0x02;
    private final int FDC_MSR_FDD_0_BUSY = 0x01;

    /**
     * 128K of RAM as eight 16K blocks, with block n starting at n << 14. loadSnapshot copies only
     * the first 64K, and the renderers read only the first 64K, masking addresses with 0xffff.
     */
    public int[] amstrad_memory = new int[0x20000];

    // OS ROM (32K)
    public int[] amstrad_os_rom = new int[16 * 1024 * 2];

    // AMSDOS ROM
    public int[] amstrad_amsdos_rom = new int[16384];

    // Read ROM locations
    public int[] amstrad_read_location = new int[4];
    /**
     * For each CPU bank, the source (0 RAM, 1 OS ROM, 2 AMSDOS ROM) and the base offset that peekb
     * reads from. amstrad_update_mem rebuilds them after every ROM-mode, RAM-config or ROM-select
     * change.
     */
    public int[] amstrad_read_offset = new int[4];

    // Write ROM locations
    public int[] amstrad_write_location = new int[4];
    /**
     * Write counterpart used by pokeb, where only source 0 stores anything.
     */
    public int[] amstrad_write_offset = new int[4];

    // Hack for slowing Java a bit more
    public int sleepHack = 0;
    /**
     * screenPaint runs on those sixth interrupts whose counter is also a multiple of this. A value
     * of 1 means every sixth interrupt, and 5 means every thirtieth. A value of 0 makes the modulo
     * throw ArithmeticException.
     */
    public int refreshRate = 1;


    // Counter for every screen refresh
    private int interruptCounter = 0;
    /**
     * Requests raised during event handling and served at the next sixth interrupt, so the work
     * runs on the thread calling interrupt rather than inside the event handler.
     */
    private boolean resetAtNextInterrupt = false;
    private boolean pauseAtNextInterrupt = false;
    private boolean refreshNextInterrupt = true;
    private boolean loadFromURLFieldNextInterrupt = false;
    /**
     * Holds the thread that calls interrupt while it waits in the pause loop, and null otherwise.
     * pauseOrResume reads it to choose between pausing and resuming.
     */
    public Thread pausedThread = null;
    /**
     * Wall-clock time taken on each sixth interrupt; refreshSpeed measures elapsed time from it.
     */
    public long timeOfLastInterrupt = 0;

    /**
     * Time of the previous throttle sample taken in interrupt.
     */
    private long timeOfLastSample = 0;


    // Map of screen changes for bytes (linked-list)
    private int[] amstrad_scr_bytes = new int[16384];
    /**
     * amstrad_scr_bytes is a shadow of the 16K screen bank as last queued, indexed by offset
     * within the bank. plot compares against it, so rewriting the same value queues nothing. This
     * array holds the next-offset link for each queued offset, with -1 ending the list.
     */
    private int[] scr_bytes_linked_list = new int[16384];
    /**
     * Holds -1 while an offset is queued and 0 otherwise, so each offset appears at most once in
     * the list.
     */
    private int[] scr_bytes_used = new int[16384];
    /**
     * Head of the change list, -1 when empty. update_changes drains it, and screenPaint's full
     * redraw or InitialiseChanges discards it.
     */
    private int first = -1;



    // Colours
    private static final Color[] amstrad_colours = {

        		new Color(128, 128, 128), new Color(128, 128, 128),
        		new Color(0, 255, 128), new Color(255, 255, 128),
        		new Color(0, 0, 128), new Color(255, 0, 128),
        		new Color(0, 128, 128), new Color(255, 128, 128),
        		new Color(255, 0, 128), new Color(255, 255, 128),
        		new Color(255, 255, 0), new Color(255, 255, 255),
        		new Color(255, 0, 0), new Color(255, 0, 255),
        		new Color(255, 128, 0), new Color(255, 128, 255),

        		new Color(0, 0, 128), new Color(0, 255, 128),
        		new Color(0, 255, 0), new Color(0, 255, 255),
        		new Color(0, 0, 0), new Color(0, 0, 255),
        		new Color(0, 128, 0), new Color(0, 128, 255),
        		new Color(128, 0, 128), new Color(128, 255, 128),
        		new Color(128, 255, 0), new Color(128, 255, 255),
        		new Color(128, 0, 0), new Color(128, 0, 255),
        		new Color(128, 128, 0), new Color(128, 128, 255)

        	};


    /*
       Screen/Status/Stats variables
    */
    public int borderWidth = 20;
    public static final int pixelScale = 1;
    /**
     * Dimensions of pix and MemImage; a pixel at x, y is at index x + y * W.
     */
    public static final int nPixelsWide = 800;
    public static final int nPixelsHigh = 600;
    public static final int nCharsWide = 32;
    public static final int nCharsHigh = 24;
    /**
     * Set when a palette entry or the screen mode changes. The next screenPaint then redraws every
     * character instead of only the queued changes.
     */
    public boolean refreshscreen = false;
    public boolean refreshcolours = false;
    /**
     * oldTime is the timeOfLastInterrupt seen by the previous refreshSpeed call, and newSpeed is
     * the percentage shown. oldSpeed lets statsPaint skip drawing when the percentage has not
     * changed.
     */
    public long oldTime = 0;
    public int oldSpeed = -1; // -1 means recalculate next interrupt
    public int newSpeed = 0;
    public boolean showStats = true;
    public String statsMessage = null;
    /**
     * refreshSpeed compares statsMessage with this by reference, which works because showMessage
     * stores this same constant.
     */
    private final static String cancelMessage = "Click here at any time to cancel sleep";
    private final static String fullSpeed = "Full Speed: ";
    private final static String slowSpeed = "Slow Speed: ";
    /**
     * When false, interrupt sleeps to slow the emulation down; PGUP flips it through toggleSpeed.
     */
    public boolean runAtFullSpeed = true;

    /**
     * CPC key numbers: bits 3-6 give the amstrad_keyboard row and bits 0-2 the bit within it. For
     * example, CPC_KEY_SHIFT = 21 is row 2, mask 0x20.
     */
    private final int CPC_KEY_CURSOR_UP = 0;
    private final int CPC_KEY_CURSOR_RIGHT = 1;
    private final int CPC_KEY_CURSOR_DOWN = 2;
    private final int CPC_KEY_F9 = 3;
    private final int CPC_KEY_F6 = 4;
    private final int CPC_KEY_F3 = 5;
    private final int CPC_KEY_SMALL_ENTER = 6;
    private final int CPC_KEY_FDOT = 7;
    private final int CPC_KEY_CURSOR_LEFT = 8;
    private final int CPC_KEY_COPY = 9;
    private final int CPC_KEY_F7 = 10;
    private final int CPC_KEY_F8 = 11;
    private final int CPC_KEY_F5 = 12;
    private final int CPC_KEY_F1 = 13;
    private final int CPC_KEY_F2 = 14;
    private final int CPC_KEY_F0 = 15;
    private final int CPC_KEY_CLR = 16;
    private final int CPC_KEY_OPEN_BRACE = 17;
    private final int CPC_KEY_RETURN = 18;
    private final int CPC_KEY_CLOSE_BRACE = 19;
    private final int CPC_KEY_F4 = 20;
    private final int CPC_KEY_SHIFT = 21;
    private final int CPC_KEY_BACK_SLASH = 22;
    private final int CPC_KEY_CTRL = 23;
    private final int CPC_KEY_POUND = 24;
    private final int CPC_KEY_EQUALS = 25;
    private final int CPC_KEY_AT = 26;
    private final int CPC_KEY_P = 27;
    private final int CPC_KEY_SEMICOLON = 28;
    private final int CPC_KEY_COLON = 29;
    private final int CPC_KEY_FWD_SLASH = 30;
    private final int CPC_KEY_DOT = 31;
    private final int CPC_KEY_0 = 32;
    private final int CPC_KEY_9 = 33;
    private final int CPC_KEY_O = 34;
    private final int CPC_KEY_I = 35;
    private final int CPC_KEY_L = 36;
    private final int CPC_KEY_K = 37;
    private final int CPC_KEY_M = 38;
    private final int CPC_KEY_COMMA = 39;
    private final int CPC_KEY_8 = 40;
    private final int CPC_KEY_7 = 41;
    private final int CPC_KEY_U = 42;
    private final int CPC_KEY_Y = 43;
    private final int CPC_KEY_H = 44;
    private final int CPC_KEY_J = 45;
    private final int CPC_KEY_N = 46;
    private final int CPC_KEY_SPACE = 47;
    private final int CPC_KEY_6 = 48;
    private final int CPC_KEY_5 = 49;
    private final int CPC_KEY_R = 50;
    private final int CPC_KEY_T = 51;
    private final int CPC_KEY_G = 52;
    private final int CPC_KEY_F = 53;
    private final int CPC_KEY_B = 54;
    private final int CPC_KEY_V = 55;
    private final int CPC_KEY_4 = 56;
    private final int CPC_KEY_3 = 57;
    private final int CPC_KEY_E = 58;
    private final int CPC_KEY_W = 59;
    private final int CPC_KEY_S = 60;
    private final int CPC_KEY_D = 61;
    private final int CPC_KEY_C = 62;
    private final int CPC_KEY_X = 63;
    private final int CPC_KEY_1 = 64;
    private final int CPC_KEY_2 = 65;
    private final int CPC_KEY_ESC = 66;
    private final int CPC_KEY_Q = 67;
    private final int CPC_KEY_TAB = 68;
    private final int CPC_KEY_A = 69;
    private final int CPC_KEY_CAPS_LOCK = 70;
    private final int CPC_KEY_Z = 71;
    private final int CPC_KEY_JOY_UP = 72;
    private final int CPC_KEY_JOY_DOWN = 73;
    private final int CPC_KEY_JOY_LEFT = 74;
    private final int CPC_KEY_JOY_RIGHT = 75;
    private final int CPC_KEY_JOY_FIRE1 = 76;
    private final int CPC_KEY_JOY_FIRE2 = 77;
    private final int CPC_KEY_JOY_FIRE3 = 78;
    private final int CPC_KEY_DEL = 79;

    /**
     * First eight values of a standard and of an extended DSK image, matched by diskimage_is_dsk
     * and diskimage_is_extended_dsk.
     */
    private final int[] dsk_header = {0x4d, 0x56, 0x20, 0x2d, 0x20, 0x43, 0x50, 0x43};
    private final int[] extended_dsk_header = {0x45, 0x58, 0x54, 0x45, 0x4e, 0x44, 0x45, 0x44};


    /* Real-speed code */
    public int bytesReadSoFar = 0;
    public int bytesToReadTotal = 0;



    /**
     * Constructor
     */
    public amstrad(Container parent) throws Exception {
        super(3.5);

        this.parent = parent;

        this.parent.add(canvas = new Canvas());


        // Size the canvas and show it
        canvas.resize(SCREEN_WIDTH + BORDER_WIDTH, SCREEN_HEIGHT + BORDER_HEIGHT);
        canvas.show();

        W = nPixelsWide;
        H = nPixelsHigh;

        // Create Pixel and Image data arrays
        pix = new int[W * H];

        // Set background of image to colour of our canvas
        int rgb = this.parent.getBackground().getRGB();
        // Pixels that no renderer writes, such as those beyond 8 × R1 columns or below R6 × (R9 +
        // 1) rows, keep this colour.
        for (int i = 0;i < W * H;i++) {
        	pix[i] = rgb;
        }

        // Create image for screen
        MemImage = new MemoryImageSource(W, H, pix, 0, W);

        // With animation on, each newPixels call from amstrad_render_mode_x sends the changed
        // rectangle to bufferImage; without it, newPixels has no effect.
        MemImage.setAnimated(true);
        // The image reads from MemImage, so writes into pix appear in it after newPixels.
        bufferImage = this.parent.createImage(MemImage);


        // statsPaint draws its text in this red foreground.
        canvas.setForeground(new Color(255, 0, 0));

        // Create canvas graphics context
        canvasGraphics = canvas.getGraphics();


        // The field shares the parent with the canvas. It becomes visible only while interrupt
        // waits in its pause loop, where pressing Return in it leads to loadFile.
        this.parent.add(urlField = new TextField());
        urlField.show();
        urlField.hide(); // Can be shown at the display of an URL loader box

    }




    /*
       Class methods
    */



    /*
       Initialise variables for graphics display
    */
    private void InitialiseChanges() {

        // Clears the queued flags and empties the change list. Old links in scr_bytes_linked_list
        // need no clearing, because plot_update rewrites an offset's link whenever it is queued
        // again.
        int index;

        for (index = 0; index < 16384; index++)
        {
        	scr_bytes_used[index] = 0;
        }

        first = -1;
    }



    /*
       Set keyboard mapping
    */
    private final void KeySet(int key, boolean pressed) {

        // Example: CPC_KEY_A = 69 gives row 8 and mask 0x20. The matrix is active-low: a press
        // clears the bit and a release sets it, so an idle row reads 0xff.
        int mask = 1 << (key & 7);
        int row = (key >> 3) & 0xf;

        if (pressed)
        {
        	amstrad_keyboard[row] &= (~mask);
        }
        else
        {
        	amstrad_keyboard[row] |= mask;
        }

    }

    /**
     * Puts the gate array into its start state through amstrad_ga_write itself, so the render
     * colours, memory tables and refresh flag stay in step with the raw values.
     */
    public void amstrad_ga_reset()
    {
        // Reset palette
        for (int i = 0; i < 18; i++)
      	{
      		// Each pen is selected and then given 0x54, which is class 0x40 with colour number 20,
      		// the (0,0,0) entry of amstrad_colours. Pens 16 and 17 both land in slot 16 because
      		// bit 4 is set, so slot 17 is never written here.
      		amstrad_ga_write(i);
      		amstrad_ga_write(0x54);
      	}

        // Reset ram config
        amstrad_ram_configs[0 << 2] = 0;
        // These rows must be filled before the 0xc0 write below, which reads them. Row 0 maps
        // blocks 0-3 in order and row 2 maps blocks 4-7; the other rows keep block 0 in bank 0 and
        // rearrange or replace the rest.
        amstrad_ram_configs[(0 << 2) + 1] = 1;
        amstrad_ram_configs[(0 << 2) + 2] = 2;
        amstrad_ram_configs[(0 << 2) + 3] = 3;
        amstrad_ram_configs[1 << 2] = 0;
        amstrad_ram_configs[(1 << 2) + 1] = 1;
        amstrad_ram_configs[(1 << 2) + 2] = 2;
        amstrad_ram_configs[(1 << 2) + 3] = 7;
        amstrad_ram_configs[2 << 2] = 4;
        amstrad_ram_configs[(2 << 2) + 1] = 5;
        amstrad_ram_configs[(2 << 2) + 2] = 6;
        amstrad_ram_configs[(2 << 2) + 3] = 7;
        amstrad_ram_configs[3 << 2] = 0;
        amstrad_ram_configs[(3 << 2) + 1] = 3;
        amstrad_ram_configs[(3 << 2) + 2] = 2;
        amstrad_ram_configs[(3 << 2) + 3] = 7;
        amstrad_ram_configs[4 << 2] = 0;
        amstrad_ram_configs[(4 << 2) + 1] = 4;
        amstrad_ram_configs[(4 << 2) + 2] = 2;
        amstrad_ram_configs[(4 << 2) + 3] = 3;
        amstrad_ram_configs[5 << 2] = 0;
        amstrad_ram_configs[(5 << 2) + 1]=5;
        amstrad_ram_configs[(5 << 2) + 2] = 2;
        amstrad_ram_configs[(5 << 2) + 3] = 3;
        amstrad_ram_configs[6 << 2] = 0;
        amstrad_ram_configs[(6 << 2) + 1] = 6;
        amstrad_ram_configs[(6 << 2) + 2] = 2;
        amstrad_ram_configs[(6 << 2) + 3] = 3;
        amstrad_ram_configs[7 << 2] = 0;
        amstrad_ram_configs[(7 << 2) + 1] = 7;
        amstrad_ram_configs[(7 << 2) + 2] = 2;
        amstrad_ram_configs[(7 << 2) + 3] = 3;



        // 0x89 is class 0x80 with mode 1, the lower ROM mapped (bit 2 clear) and the upper ROM
        // unmapped (bit 3 set). The following 0xc0 write selects RAM row 0.
        amstrad_ga_write(0x01 | 0x80 | 0x08);
      	amstrad_ga_write(0 | 0xc0);

    }



    /**
     * Bits 6-7 of data choose the function: 0x00 selects a pen, 0x40 sets that pen's colour, 0x80
     * sets the mode and ROM mapping, and 0xc0 selects a RAM row.
     */
    public void amstrad_ga_write(int data) {

        switch (data & 0xc0)
        {
          case 0x00:
            amstrad_ga_penselect = data;

            break;

          case 0x40:

            amstrad_ga_pendata = data;

            int slot;
            // Bit 4 of the selected pen means the border, kept in slot 16; otherwise the low four
            // bits give pens 0-15.
            if ((amstrad_ga_penselect & 0x10) != 0) {
            	slot = 16;
            } else {
            	slot = (amstrad_ga_penselect & 0xf);
            }

            // Only a real colour change forces a full redraw, so rewriting the same colour costs
            // no redraw.
            if (amstrad_ga_colour_pal[slot] != (amstrad_ga_pendata & 0x1f)) {
            	refreshscreen = true;
            }

            amstrad_ga_colour_pal[slot] = (amstrad_ga_pendata & 0x1f);
            // Stored as opaque ARGB, so renderers copy it straight into pix.
            amstrad_ga_render_colour[slot] = ((amstrad_colours[amstrad_ga_colour_pal[slot]].getRed() << 16) |
                                                                  (amstrad_colours[amstrad_ga_colour_pal[slot]].getGreen() << 8) |
                                                                   amstrad_colours[amstrad_ga_colour_pal[slot]].getBlue()) | 0xff000000;

            break;

          case 0x80:

            // A new screen mode in bits 0-1 needs every pixel redrawn; a change to the ROM bits
            // alone only remaps memory.
            if ((data & 0x03) != (amstrad_ga_rom_mode & 0x03)) refreshscreen = true;

            amstrad_ga_rom_mode = data;
            amstrad_update_mem();

            break;

          case 0xc0:

            amstrad_ga_ram_config = data;

            int config = data & 0x07;

            amstrad_ram_location[0] = 0;
            amstrad_ram_location[1] = 0;
            amstrad_ram_location[2] = 0;
            amstrad_ram_location[3] = 0;

            // Block numbers become byte offsets. For example, RAM row 2 gives 0x10000, 0x14000,
            // 0x18000 and 0x1c000.
            amstrad_ram_offset[0] = amstrad_ram_configs[(config << 2) + 0] << 14;
            amstrad_ram_offset[1] = amstrad_ram_configs[(config << 2) + 1] << 14;
            amstrad_ram_offset[2] = amstrad_ram_configs[(config << 2) + 2] << 14;
            amstrad_ram_offset[3] = amstrad_ram_configs[(config << 2) + 3] << 14;

            // The read and write tables copy these RAM offsets, so they must be rebuilt after the
            // change.
            amstrad_update_mem();

            break;

          default:
            break;

        }

    }

    /*
    	Handle PPI PORT C data
    */
    private final void amstrad_handle_port_c() {

        // The low four bits of port C select the keyboard row read through PSG register 14. Bits
        // 6-7 act on the PSG with port A as the data bus: 0x40 reads the selected register into
        // port A's input, 0x80 writes port A to it, 0xc0 latches port A as the register index, and
        // 0x00 does nothing.
        amstrad_keyboard_line = (ppi_outputs[2] & 0x0f);

        switch (ppi_outputs[2] & 0xc0) {


          case 0x40:

            ppi_inputs[0] = psg_read_reg();

            break;

          case 0x80:

            psg_write_reg(ppi_outputs[0]);

            break;

          case 0xc0:

            psg_write_regindex(ppi_outputs[0]);

            break;

          default:
            break;
        }

    }


    /**
     * amstrad_keyboard_line comes from four bits, so it stays within the 16 rows.
     */
    private final int amstrad_read_keyboard() {

        return amstrad_keyboard[amstrad_keyboard_line];

    }


    /**
     * Mode 0 fills eight pix entries from two bytes. Each byte holds two 4-bit pens, and each pen
     * is drawn twice. start + 7 must stay below W * H.
     */
    private final void amstrad_render_mode_0(int start, int byte1, int byte2) {

        int pixel = start;

        int pen0 = amstrad_mode0_gfx_decode[byte1];
        int colour0 = amstrad_ga_render_colour[pen0];

        pix[pixel] = colour0;
        pixel++;

        pix[pixel] = colour0;
        pixel++;

        // Shifting left one bit moves the right-hand pixel's bits into the positions the table
        // reads. Example: byte1 0x80 gives pen 1 for the first pair and pen 0 for the second,
        // since 0x80 << 1 masks to 0.
        int pen1 = amstrad_mode0_gfx_decode[(byte1 << 1) & 0xff];
        int colour1 = amstrad_ga_render_colour[pen1];

        pix[pixel] = colour1;
        pixel++;

        pix[pixel] = colour1;
        pixel++;

        int pen2 = amstrad_mode0_gfx_decode[byte2];
        int colour2 = amstrad_ga_render_colour[pen2];

        pix[pixel] = colour2;
        pixel++;

        pix[pixel] = colour2;
        pixel++;

        int pen3 = amstrad_mode0_gfx_decode[(byte2 << 1) & 0xff];
        int colour3 = amstrad_ga_render_colour[pen3];

        pix[pixel] = colour3;
        pixel++;

        pix[pixel] = colour3;
        pixel++;

    }


    /**
     * Mode 1 takes four 2-bit pens per byte, one pix entry each. The table reads bits 7 and 3, and
     * each left shift brings the next pair, (6,2), (5,1), then (4,0), into place.
     */
    private final void amstrad_render_mode_1(int start, int byte1, int byte2) {

        int pixel = start;

        int pen0 = amstrad_mode1_gfx_decode[byte1];
        int colour0 = amstrad_ga_render_colour[pen0];

        pix[pixel] = colour0;
        pixel++;

        // Example: 0x88 gives pen 3 for the first pixel; after the shift the byte is 0x10, which
        // gives pen 0.
        byte1 = (byte1 << 1) & 0xff;

        int pen1 = amstrad_mode1_gfx_decode[byte1];
        int colour1 = amstrad_ga_render_colour[pen1];

        pix[pixel] = colour1;
        pixel++;

        byte1 = (byte1 << 1) & 0xff;

        int pen2 = amstrad_mode1_gfx_decode[byte1];
        int colour2 = amstrad_ga_render_colour[pen2];

        pix[pixel] = colour2;
        pixel++;

        byte1 = (byte1 << 1) & 0xff;

        int pen3 = amstrad_mode1_gfx_decode[byte1];
        int colour3 = amstrad_ga_render_colour[pen3];

        pix[pixel] = colour3;
        pixel++;

        int pen4 = amstrad_mode1_gfx_decode[byte2];
        int colour4 = amstrad_ga_render_colour[pen4];

        pix[pixel] = colour4;
        pixel++;

        byte2 = (byte2 << 1) & 0xff;

        int pen5 = amstrad_mode1_gfx_decode[byte2];
        int colour5 = amstrad_ga_render_colour[pen5];

        pix[pixel] = colour5;
        pixel++;

        byte2 =  (byte2 << 1) & 0xff;

        int pen6 = amstrad_mode1_gfx_decode[byte2];
        int colour6 = amstrad_ga_render_colour[pen6];

        pix[pixel] = colour6;
        pixel++;

        byte2 = (byte2 << 1) & 0xff;

        int pen7 = amstrad_mode1_gfx_decode[byte2];
        int colour7 = amstrad_ga_render_colour[pen7];

        pix[pixel] = colour7;
        pixel++;

    }


    // Plot 8 pixels in one go, taking every other bit of the two bytes
    private final void amstrad_render_mode_2(int start, int byte1, int byte2) {

           int pixel = start;


        int colour0 = amstrad_ga_render_colour[0];
        int colour1 = amstrad_ga_render_colour[1];
        // Only pens 0 and 1 are used. Example: bytes 0xaa and 0x00 give four pixels in pen 1 from
        // bits 15, 13, 11 and 9, then four in pen 0.
        int bits = (byte1 << 8) | byte2;


        for (int bit = 0;bit < 8;bit++) {

        	int colour;
        	if ((bits & 0x8000) != 0) {
        		colour = colour1;
        	} else {
        		colour = colour0;
        	}
        	pix[pixel] = colour;
        	pixel++;

        	// bits is not masked after the shift. Higher bits pile up, but only 0x8000 is ever
        	// tested.
        	bits <<= 2;

        }

    }



    /**
     * Renders one 8-pixel strip at pix index screenPos from the bytes at address and address + 1,
     * both wrapped into the first 64K.
     */
    private final void amstrad_render_mode_x(int screenPos, int address) {

        int byte1 = amstrad_memory[address & 0xffff] & 0xff;
        int byte2 = amstrad_memory[(address+1) & 0xffff] & 0xff;

        // Mode 3 matches no case, so the strip keeps its old pixels, but newPixels is still sent.
        switch (amstrad_ga_rom_mode & 0x3)
	  {

          case 0x00:
        	amstrad_render_mode_0(screenPos, byte1, byte2);
            break;

          case 0x01:
        	amstrad_render_mode_1(screenPos, byte1, byte2);
            break;

          case 0x02:
        	amstrad_render_mode_2(screenPos, byte1, byte2);
            break;

          default:
            break;

	  }

        // Marks this 8 by 1 rectangle as changed in bufferImage; it reaches the canvas at the next
        // paintBuffer.
        MemImage.newPixels(screenPos % W, screenPos / W, 8, 1, false);

    }


    /**
     * Order: gate array palette and memory map, then all keys released, then the FDC idle with
     * both drives marked empty, then the change list emptied. Because fdc_reset clears
     * DISK_INSERTED, seeks report not ready after a reset until loadDiskImage runs again.
     */
    public void amstrad_reset() {

        amstrad_ga_reset();
        amstrad_reset_keyboard();
        fdc_reset();
        InitialiseChanges();
    }

    private final void amstrad_reset_keyboard() {

        int index;

        for (index = 0; index < 16; index++)
        {
          // 0xff is every key up in the active-low matrix.
          amstrad_keyboard[index] = 0xff;
        }

    }

    /**
     * Any ROM number other than 7 selects the second 16K of the OS ROM array. The choice affects
     * only reads of bank 3 while ROM-mode bit 3 is clear.
     */
    public void amstrad_rom_select(int rom) {

      amstrad_urom_selected = rom;

      switch (rom)
      {

        case 7 : // AMSDOS
          amstrad_urom_location = 2; // amstrad_amsdos_rom
          amstrad_urom_offset = 0;
          break;

        default :
          amstrad_urom_location = 1; // amstrad_os_rom
          amstrad_urom_offset = 0x4000;
          break;

      }

      amstrad_update_mem();

    }


    /**
     * Writes take the RAM mapping for all four banks. Bank 3 reads the selected upper ROM unless
     * ROM-mode bit 3 is set, bank 0 reads the first 16K of the OS ROM array unless bit 2 is set,
     * and banks 1 and 2 read RAM. Example: after reset (0x89), bank 0 reads ROM and bank 3 reads
     * RAM.
     */
    public void amstrad_update_mem()
    {
      /* Write mappings */

      amstrad_write_location[3] = amstrad_ram_location[3];
      amstrad_write_offset[3] = amstrad_ram_offset[3];
      amstrad_write_location[2] = amstrad_ram_location[2];
      amstrad_write_offset[2] = amstrad_ram_offset[2];
      amstrad_write_location[1] = amstrad_ram_location[1];
      amstrad_write_offset[1] = amstrad_ram_offset[1];
      amstrad_write_location[0] = amstrad_ram_location[0];
      amstrad_write_offset[0] = amstrad_ram_offset[0];

      /* Read mappings */

      if ((amstrad_ga_rom_mode & 0x08) == 0)
      {

        amstrad_read_location[3] = amstrad_urom_location;
        amstrad_read_offset[3] = amstrad_urom_offset;

      }
      else
      {

        amstrad_read_location[3] = amstrad_ram_location[3];
        amstrad_read_offset[3] = amstrad_ram_offset[3];

      }

      amstrad_read_location[2] = amstrad_ram_location[2];
      amstrad_read_offset[2] = amstrad_ram_offset[2];
      amstrad_read_location[1] = amstrad_ram_location[1];
      amstrad_read_offset[1] = amstrad_ram_offset[1];

      if ((amstrad_ga_rom_mode & 0x04) == 0)
     {

        amstrad_read_location[0] = 0x01;
        amstrad_read_offset[0] = 0;

      }
      else
      {

        amstrad_read_location[0] = amstrad_ram_location[0];
        amstrad_read_offset[0] = amstrad_ram_offset[0];

      }

    }




    // Compares the first len entries of two arrays
    private boolean array_cmp(int[] X, int[] Y, int len) {

      int index;
      // An image shorter than len values throws ArrayIndexOutOfBoundsException here.
      for (index = 0; index < len; index++)
      {

        if (X[index] != Y[index]) return false;

      }

      return true;

    }



    private final int crtc_read_reg() {

        return crtc_registers[crtc_regindex];

    }



    /**
     * @param data
     */
    private final void crtc_write_reg(int data) {

        // R12 bits 4-5 choose the 16K bank the screen comes from. When they change, every offset
        // of the new bank that differs from the shadow is queued, so update_changes redraws it.
        // Example: data 0x30 gives base 0xc000.
        if ((crtc_regindex == 12) && ((crtc_registers[12] & 0x30) != (data & 0x30)))
        {

        	int base = ((data & 0x30) << 10);

        	int offset;

        	for (offset = 0; offset < 16384; offset++)
        	{
        		if (amstrad_scr_bytes[offset] != amstrad_memory[base + offset]) {
        		  plot(offset, amstrad_memory[base + offset]);
        		}
        	}

        }

        crtc_registers[crtc_regindex] = data;

    }



    /**
     * @param data
     */
    private final void crtc_write_regindex(int data) {

        // The index is kept within the 32 register slots.
        crtc_regindex = data & 0x1f;

    }




    private boolean diskimage_is_dsk()
      {

        return array_cmp(diskimage_data, dsk_header, 8);

      }


    private boolean diskimage_is_extended_dsk()
    {

        return array_cmp(diskimage_data, extended_dsk_header, 8);

    }




    /**
     * Maps host key codes to CPC keys and returns whether the key is one it knows. SHIFT is set
     * from the modifiers on every event, before the key itself, so the CPC shift follows the host
     * shift even on releases.
     */
    public final boolean doKey(boolean actionPressed, int key, int modifiers) {

        boolean controlKey = (modifiers & Event.CTRL_MASK) != 0;
        boolean metaKey = (modifiers & Event.META_MASK) != 0;
        boolean shiftKey = (modifiers & Event.SHIFT_MASK) != 0;

        KeySet(CPC_KEY_SHIFT, shiftKey);

    boolean handled = true;
    switch (key) {

      case 'a':
      case 'A':
        KeySet(CPC_KEY_A, actionPressed);
        break;


      case 'b':
      case 'B':
        KeySet(CPC_KEY_B, actionPressed);
        break;



      case 'c':
      case 'C':
        KeySet(CPC_KEY_C, actionPressed);
        break;

      case 'd':
      case 'D':
        KeySet(CPC_KEY_D, actionPressed);
        break;


      case 'e':
      case 'E':
        KeySet(CPC_KEY_E, actionPressed);
        break;


      case 'f':
      case 'F':
        KeySet(CPC_KEY_F, actionPressed);
      break;


      case 'g':
      case 'G':
        KeySet(CPC_KEY_G, actionPressed);
        break;

      case 'h':
      case 'H':
        KeySet(CPC_KEY_H, actionPressed);
        break;

      case 'i':
      case 'I':
        KeySet(CPC_KEY_I, actionPressed);
        break;

       case 'j':
       case 'J':
        KeySet(CPC_KEY_J, actionPressed);
        break;


       case 'k':
       case 'K':
        KeySet(CPC_KEY_K, actionPressed);
        break;


      case 'l':
      case 'L':
        KeySet(CPC_KEY_L, actionPressed);
        break;


       case 'm':
       case 'M':
        KeySet(CPC_KEY_M, actionPressed);
        break;


       case 'n':
       case 'N':
        KeySet(CPC_KEY_N, actionPressed);
        break;

       case 'o':
       case 'O':
        KeySet(CPC_KEY_O, actionPressed);
        break;


      case 'p':
      case 'P':
        KeySet(CPC_KEY_P, actionPressed);

      break;

      case 'q':
      case 'Q':
        KeySet(CPC_KEY_Q, actionPressed);
        break;


      case 'r':
      case 'R':
        KeySet(CPC_KEY_R, actionPressed);
      break;

      case 's':
      case 'S':
        KeySet(CPC_KEY_S, actionPressed);
        break;

      case 't':
      case 'T':
        KeySet(CPC_KEY_T, actionPressed);
        break;


      case 'u':
      case 'U':
        KeySet(CPC_KEY_U, actionPressed);
      break;


      case 'v':
      case 'V':
        KeySet(CPC_KEY_V, actionPressed);
        break;


      case 'w':
      case 'W':
        KeySet(CPC_KEY_W, actionPressed);
         break;


      case 'x':
      case 'X':
        KeySet(CPC_KEY_X, actionPressed);
        break;


      case 'y':
      case 'Y':
        KeySet(CPC_KEY_Y, actionPressed);
        break;


      case 'z':
      case 'Z':
        KeySet(CPC_KEY_Z, actionPressed);
         break;


      case '0':
        KeySet(CPC_KEY_0, actionPressed);
         break;


      case '1':
        KeySet(CPC_KEY_1, actionPressed);
        break;


      case '2':
        KeySet(CPC_KEY_2, actionPressed);
         break;


      case '3':
        KeySet(CPC_KEY_3, actionPressed);
         break;


      case '4':
        KeySet(CPC_KEY_4, actionPressed);
         break;


      case '5':
        KeySet(CPC_KEY_5, actionPressed);
        break;


      case '6':
        KeySet(CPC_KEY_6, actionPressed);
         break;


      case '7':
        KeySet(CPC_KEY_7, actionPressed);
         break;


      case '8':
        KeySet(CPC_KEY_8, actionPressed);
         break;


      case '9':
        KeySet(CPC_KEY_9, actionPressed);
         break;


      case ',':
        KeySet(CPC_KEY_COMMA, actionPressed);
         break;


      case Event.F1:
        KeySet(CPC_KEY_F1, actionPressed);
         break;


      case Event.F2:
        KeySet(CPC_KEY_F2, actionPressed);
     break;


      case Event.F3:
        KeySet(CPC_KEY_F3, actionPressed);
         break;


      case Event.F4:
        KeySet(CPC_KEY_F4, actionPressed);
         break;


      case Event.F5:
        KeySet(CPC_KEY_F5, actionPressed);
        break;


      case Event.F6:
        KeySet(CPC_KEY_F6, actionPressed);
         break;


      case Event.F7:
        KeySet(CPC_KEY_F7, actionPressed);
         break;


      case Event.F8:
        KeySet(CPC_KEY_F8, actionPressed);
        break;


      case Event.F9:
        KeySet(CPC_KEY_F9, actionPressed);
        break;


      case Event.LEFT:
        KeySet(CPC_KEY_CURSOR_LEFT, actionPressed);
        break;


      case Event.UP:
        KeySet(CPC_KEY_CURSOR_UP, actionPressed);
         break;


      case Event.RIGHT:
        KeySet(CPC_KEY_CURSOR_RIGHT, actionPressed);
         break;

      case Event.DOWN:
        KeySet(CPC_KEY_CURSOR_DOWN, actionPressed);
         break;

      case ' ':
        KeySet(CPC_KEY_SPACE, actionPressed);
        break;

    // These keys act only on press and leave the keyboard matrix alone. END takes effect at the
    // next sixth interrupt, and ESCAPE and HOME either request a pause or release one.
    case Event.END:
            if (actionPressed) resetAtNextInterrupt = true;
         break;
    case Event.PGUP:
            if (actionPressed) toggleSpeed();
         break;

      case Event.ESCAPE:
	  case Event.HOME:
            if (actionPressed)
            {
            	pauseOrResume();
            }
         break;

      // Backspace and code 127 both map to the CPC DEL key.
      case '\b':
	  case 127:
        KeySet(CPC_KEY_DEL, actionPressed);
         break;

      case '\n':
    case '\r':
        KeySet(CPC_KEY_RETURN, actionPressed);
         break;


      // Unmapped keys return false, so handleEvent reports them as not handled.
      default:
         handled = false;
         break;

      }

    return handled;

    }






    /**
     * sector_id is the sector's position in the track's ID list, as returned by
     * fdc_get_sector_index, not the R value of its ID.
     */
    private void drive_fetch_sector(int drive, int side, int sector_id, int[] buffer) {

    		dsk_get_sector(drive_current_track[drive], side, sector_id, buffer);

    }



    private void drive_get_id(int drive, int side) {

        // The pre-increment means the first call reads list entry 1, not 0; dsk_get_id wraps the
        // counter with a modulo.
        drive_id_index[drive]++;

        dsk_get_id
          (
            drive_current_track[drive],
            side,
            drive_id_index[drive]
          );

    }



    /**
     * Reads the ID at a fixed list position without moving the drive's counter.
     */
    private void drive_get_id_at(int drive, int side, int index) {

        dsk_get_id
          (
            drive_current_track[drive],
            side,
            index
          );

    }



    private int drive_get_spt(int drive, int side) {

    return dsk_get_spt
      (
        drive_current_track[drive],
        side
      );

    }


    private void drive_seek(int drive, int track) {

        // Only bit 0 of drive is used, so drives 2 and 3 alias drives 0 and 1. The track is stored
        // as given, and later lookups need (track << 1) + side below 168.
        drive_current_track[drive & 0x01] = track;

    }


    /**
     * Copies C, H, R, N of one sector ID into fdc_result_bytes[3..6]. The track info block holds
     * the sector count at 0x15 and eight-byte ID entries from 0x18. Example: for a track at 0x100
     * with nine sectors, sector 10 becomes entry 1 at 0x120. An absent track or a zero count
     * leaves the result bytes as they were.
     */
    private void dsk_get_id(int track, int side, int sector) {

        int track_offset,
             sectors,
             offset;

        // Precondition: (track << 1) + side must be below 168.
        track_offset = diskimage_track_offsets[(track << 1) + side];

        if (track_offset == 0)
        {
      		return;
        }

        sectors = diskimage_data[track_offset + 0x015];


        if (sectors != 0)
        {

          offset =
            track_offset
            + 0x0018
            + ((sector % sectors) << 3);

          fdc_result_bytes[3] = diskimage_data[offset];
          offset++;
          fdc_result_bytes[4] = diskimage_data[offset];
          offset++;
          fdc_result_bytes[5] = diskimage_data[offset];
          offset++;
          fdc_result_bytes[6] = diskimage_data[offset];
          offset++;

        }

    }




    /**
     * Fills buffer from index 0 with the whole sector. The single N at track byte 0x14 sets the
     * size of every sector on the track; for example, N = 2 copies 512 values.
     */
    private void dsk_get_sector(int track, int side, int sector, int[] buffer) {

        int track_offset,
             sector_size,
             offset,
             s;

        track_offset = diskimage_track_offsets[(track << 1) + side];

        if (track_offset == 0)
        {
        	return;
        }

        // Offsets are recomputed on every call because diskimage_sector_offsets holds only one
        // track at a time.
        dsk_setup_sector_offsets(track, side);
        sector_size = 0x80 << diskimage_data[track_offset + 0x014];

        offset = diskimage_sector_offsets[sector];

          /* copy entire sector into buffer */
        for (s = 0; s < sector_size; s++)
        {
          buffer[s] = diskimage_data[track_offset + offset + s];
        }

    }



    /**
     * Returns 0 for an absent track, and callers take 0 as no sectors.
     */
    private int dsk_get_spt(int track, int side) {

        int track_offset,
             sectors;

        track_offset = diskimage_track_offsets[(track << 1) + side];

        if (track_offset == 0)
        {
      		return 0;
        }

        sectors = diskimage_data[track_offset + 0x015];

      return sectors;
    }



    /**
     * Sector data follows the 0x100-byte track info block back to back. Example: nine 512-byte
     * sectors start at 0x100, 0x300, 0x500 and so on, relative to the track block. A count above
     * 21 would index past diskimage_sector_offsets.
     */
    private void dsk_setup_sector_offsets(int track, int side) {

        int track_offset,
             sector_size,
             sectors,
             offset,
             s;

        track_offset = diskimage_track_offsets[(track << 1) + side];

        if (track_offset == 0)
        {
          return;
        }

        sectors = diskimage_data[track_offset+0x0015];

        sector_size = 0x80 << diskimage_data[track_offset + 0x014];

        offset = 0x100;

        for (s = 0; s < sectors; s++)
        {
          diskimage_sector_offsets[s] = offset;
          offset += sector_size;
        }

    }


    /* these functions translate the track,head offsets into something that the FDC code will be able to use. */


    /* DSK images ; all the same size and have no optional parts */
    private void dsk_setup_track_offsets() {

        // In the disc header, byte 0x30 is tracks, 0x31 sides, and 0x32-0x33 the little-endian
        // track size. The (track << 1) + side table is stepped by 2 for one side, by 1 for two.
        int tracks = diskimage_data[0x30];
        int sides = diskimage_data[0x31];
        int track_size = diskimage_data[0x32] | (diskimage_data[0x33] << 8);

        // Example: one side and 40 tracks of 0x1300 bytes give entries 0, 2, 4 ... the offsets
        // 0x100, 0x1400, 0x2700 ...; the odd side-1 entries are not written.
        int head_offset_inc = 2 - ((sides - 1));
        int head_total_tracks = sides * tracks;
        int offset = 256;  // Start of tracks

        int head_offset = 0;

        int track = 0;

        while (track < head_total_tracks)
        {

          diskimage_track_offsets[head_offset] = offset;

          head_offset += head_offset_inc;

          offset += track_size;
          track++;

        }

    }

    /* Extended DSK images ; each track block has its own size, and a size of 0 is an unformatted track */
    private void extended_dsk_setup_track_offsets() {

        // In the disc header, byte 0x30 is tracks and 0x31 sides. From 0x34 one byte per track
        // block, in the order track 0 side 0, track 0 side 1, track 1 side 0 ..., gives its size
        // in 256-byte units.
        int tracks = diskimage_data[0x30];
        int sides = diskimage_data[0x31];
        int offset = 256;  // Start of tracks
        int track, side, track_size;

        for (track = 0; track < tracks; track++)
        {
          for (side = 0; side < sides; side++)
          {
            // Example: a size byte of 0x13 gives 0x1300. A zero size adds nothing, so the next
            // block starts where this one would have.
            track_size = diskimage_data[0x34 + (track * sides) + side] << 8;
            // An unformatted track keeps offset 0, which marks it missing.
            diskimage_track_offsets[(track << 1) + side] = (track_size == 0) ? 0 : offset;
            offset += track_size;
          }
        }

    }





    /*
        fdc_command_setup prepares parameters for the command when it is the right time
        to execute it, ie; it is used when the FDC goes Busy FDC_PHASE_WRITE_COMMAND_BYTES -> FDC_PHASE_EXECUTION_PHASE
        e.g. the command needs to scan the ID at the start of the track, we set-up the result bytes etc...
      */
    private void fdc_command_setup()
    {


        /* clear data request and phase */
        fdc_main_status_register &= ~(FDC_MSR_DATA_REQUEST);
        // Every command reaching here has data request off and execution on. Commands that finish
        // at once then switch to a result phase or go back to idle.
        fdc_main_status_register |= FDC_MSR_EXECUTION_PHASE;

        // The low five bits of command byte 0 select the command; the upper three bits are ignored
        // here, as in the size tables.
        switch (fdc_command_bytes[0] & 0x1f)
        {

          case 0x0:
            {
              /* Invalid command */
              fdc_result_bytes[0] = 0x80;

              // ST0 0x80 marks an invalid command; the result size for these codes is one byte.
              fdc_setup_result_phase();
            }
            break;

          case 1:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case 0x02:
            {

              /* read_track command */
            }
            break;

          // Specify's parameter bytes are not read; the FDC goes straight back to idle with no
          // result phase.
          case 0x03:
            {

              /* Specify command */
              fdc_idle();
            }
            break;

          case 0x04:
            {

              /* Sense Drive Status */

            }
            break;

          case 0x05:
            {

            }
            break;

          case 0x06:
            {


              // The drive is bit 0, as for the seek, and the head is bit 2 of the first parameter
              // byte. ST0-ST2 start clear for this transfer.
              fdc_drive = fdc_command_bytes[1] & 1;
              fdc_side = ((fdc_command_bytes[1]) >> 2) & 1;

              /* clear st0,st1,st2 */
              fdc_status_registers[0] = fdc_status_registers[1] = fdc_status_registers[2] = 0;

              // fdc_read_data either starts the sector transfer or, when the ID is not found, goes
              // straight to the result phase.
              fdc_read_data();
            }
            break;


          case 0x07:
            {

              // Recalibrate seeks to track 0 and returns to idle with no result bytes; Sense
              // Interrupt Status then reports ST0 and the track.
              fdc_dest_track = 0;
              fdc_do_seek();
              fdc_idle();

            }
            break;

          case 0x08:
            {

              // ST0 of 0x80 means no interrupt is pending. The one result byte is then 0x80, as
              // command byte 0 is cleared so fdc_get_result_size returns one byte instead of two.
              // Otherwise ST0 and the track are returned and ST0 goes back to 0x80, so each
              // interrupt is reported once.
              if (fdc_status_registers[0] == 0x80)
              {

                fdc_result_bytes[0] = 0x80;
                fdc_command_bytes[0] = 0;
              }
              else
              {
                fdc_result_bytes[0] = fdc_status_registers[0];
                fdc_status_registers[0] = 0x80;
                fdc_result_bytes[1] = (fdc_dest_track);
              }

              fdc_setup_result_phase();
            }
            break;

          case 0x0a:
            {

              // Read ID decodes drive and head the same way as read data.
              fdc_drive = fdc_command_bytes[1] & 1;
              fdc_side = (fdc_command_bytes[1] >> 2) & 1;

              fdc_status_registers[0] = fdc_status_registers[1] = fdc_status_registers[2] = 0;

              int spt = drive_get_spt(fdc_drive, fdc_side);

              if (spt != 0)
              {

                // fdc_id_index is advanced and wrapped here, but the ID that is read comes from
                // the drive's own drive_id_index counter.
                fdc_id_index += 1;
                fdc_id_index %= spt;
                drive_get_id(fdc_drive, fdc_side);

              }

              // ST0 was cleared above, so the first three result bytes are all 0. Bytes 3-6 hold
              // the ID just read, or earlier contents when the track has no sectors.
              fdc_result_bytes[0] = fdc_status_registers[0];
              fdc_result_bytes[1] = fdc_status_registers[0];
              fdc_result_bytes[2] = fdc_status_registers[0];

              fdc_setup_result_phase();
            }
            break;

          case 0x0b:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case 0x0c:
            {

            }
            break;

          case  0x0d:
            {

            }
            break;

          case 0x0e:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;


          case  0x0f:
            {

              // Seek takes its target from command byte 2; fdc_do_seek takes the drive from byte
              // 1.
              fdc_dest_track = fdc_command_bytes[2];
              fdc_do_seek();
              fdc_idle();

            }
            break;


          case  0x10:
            {

              fdc_result_bytes[0] = 0x80;
              fdc_setup_result_phase();

            }
            break;


          case  0x11:
            {

            }
            break;

          case  0x12:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case  0x13:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case  0x14:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case  0x15:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;


          case  0x16:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case  0x17:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;


          case  0x18:
            {

              // 80 invalid command

              fdc_result_bytes[0] = 0x80;
              fdc_setup_result_phase();


            }
            break;


          case  0x19:
            {

            }
            break;

          case  0x1a:
            {

              fdc_result_bytes[0] = 0x80;
              fdc_setup_result_phase();

            }
            break;


          case  0x1b:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;

          case  0x1c:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;


          case  0x1d:
            {

            }
            break;


          case  0x1e:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();

            }
            break;

          case  0x1f:
            {

              fdc_result_bytes[0] = 0x80;

              fdc_setup_result_phase();
            }
            break;



          default:
            break;


        }

      }


    /*
      fdc_continue_command is responsible for continuing a multiple-sector command
      */
    private void fdc_continue_command()
    {


      // Called when the execution buffer has been fully read. For read data, sectors run from R
      // (byte 4) up to EOT (byte 6): finishing the last one starts the seven-byte result phase,
      // and otherwise R is increased and the next sector is fetched. Example: R 0xc1 and EOT 0xc3
      // read three sectors.
      switch (fdc_command_bytes[0] & 0x1f)
      {

        case 0x0:
          {
            /* Invalid command */
          }
          break;

        case 0x01:
          {


          }
          break;

        case 0x02:
          {

          }
          break;

        case 0x05:
          {

          }
          break;

        case 0x06:
          {


            /* 7 result bytes */
            if (fdc_command_bytes[4] == fdc_command_bytes[6])
            {
              // (C,H,R,N)
              fdc_result_bytes[0] = fdc_status_registers[0];
              fdc_result_bytes[1] = fdc_status_registers[1];
              fdc_result_bytes[2] = fdc_status_registers[2];
              fdc_result_bytes[3] = fdc_command_bytes[2];
              fdc_result_bytes[4] = fdc_command_bytes[3];
              fdc_result_bytes[5] = (fdc_command_bytes[4]);
              fdc_result_bytes[6] = fdc_command_bytes[5];
              fdc_setup_result_phase();
            }
            else
            {
              // R is increased inside the command bytes themselves, so the result's C, H, R, N
              // report the last sector read.
              fdc_command_bytes[4]++;
              fdc_read_data();
            }
          }
          break;

       default:
         break;

      }

    }



    /*
        fdc_do_seek is responsible for a Seek/RecalibrateFdc operation to the FDC
      */
    private void fdc_do_seek()
    {

        // On success, ST0 is 0x20 (seek end) with the drive number in the low bits. The head moves
        // only when the drive is marked as having a disk.
        fdc_drive = fdc_command_bytes[1] & 1;


        if ((drive_status[fdc_drive] & DRIVE_STATUS_DISK_INSERTED) != 0)
        {

          /* status register 0 */
          drive_seek(fdc_drive, fdc_dest_track);

          fdc_status_registers[0] = 0x20 | fdc_drive;
        }
        else
        {

          /* not ready seeking to different track and also with interrupt */
          fdc_status_registers[0] = 0x40 /* abnormal termination */ | 0x10 /* Seek End */ | 0x08 /* not ready */;

        }

    }



    /*
        fdc_get_command_size returns the size of command (in bytes) from the command passed
      */
    private int fdc_get_command_size(int command)
    {

      int size;

      // The count includes command byte 0, which fdc_write_data_register subtracts. Example: seek
      // (0x0f) is 3, so two parameter bytes follow.
      size = 1;
      switch(command)
      {

        case 0x2: // read a track
        case 0x5: // write data
        case 0x6: // read data
        case 0x9: // write deleted data
        case 0xc: // read deleted data
        case 0x11: // scan equal
        case 0x19: // scan low or equal
        case 0x1d: // scan high or equal
          size = 9;
          break;

        case 0x3: // specify
        case 0xf: // seek
          size = 3;
          break;

        case 0x4: // sense drive status
        case 0x7: // recalibrate
        case 0xa: // read ID
          size = 2;
          break;

        case 0x0d: // write ID
          size = 6;
          break;

        default:
          size = 1;
          break;

      }

      return size;
    }



    /*
        fdc_get_result_size returns the number of result bytes for the command passed
      */
    private int fdc_get_result_size(int command)
    {

      int size;

      // This count becomes fdc_transfer_count in fdc_setup_result_phase, so exactly this many
      // bytes are read before fdc_idle.
      size = 1;
      switch(command)
      {

        case 0x2: // read a track
        case 0x5: // write data
        case 0x6: // read data
        case 0x9: // write deleted data
        case 0xa: // read ID
        case 0xc: // read deleted data
        case 0xd: // write ID
          size = 7;
          break;

        case 0x8: // sense interrupt status
          size = 2;
          break;

        case 0x4: // sense drive status
          size = 1;
          break;

        default:
          size = 1;
          break;

      }

      return size;
    }



    /**
     * Scans the current track's ID list in order and returns the position of the first ID equal to
     * C, H, R, N in command bytes 2-5, or -1. Each probe overwrites fdc_result_bytes[3..6], which
     * end up holding the last ID examined. Example: IDs with R 0xc1 to 0xc9 and a request for R
     * 0xc3 return 2.
     */
    private final int fdc_get_sector_index()
    {

        int sector = -1,
             index,
             sectors;

        sectors = drive_get_spt(fdc_drive, fdc_side);

      if (sectors != 0)
      {

        for (index = 0; index < sectors; index++)
        {

          drive_get_id_at(fdc_drive, fdc_side , index);

          /* check if we have found the correct sector */
          if (fdc_result_bytes[3] == (fdc_command_bytes[2])
              && fdc_result_bytes[4] == (fdc_command_bytes[3])
              && fdc_result_bytes[5] == (fdc_command_bytes[4])
              && fdc_result_bytes[6] == (fdc_command_bytes[5]))
          {

            sector = index;

            break;

          }

        }

      }

      return sector;

    }



    private void fdc_idle()
    {

        // Ready for a new command: of the direction, execution, busy and request bits, only
        // DATA_REQUEST remains.
        fdc_main_status_register &= ~(FDC_MSR_DATA_DIRECTION | FDC_MSR_EXECUTION_PHASE | FDC_MSR_BUSY);
      fdc_main_status_register |= (FDC_MSR_DATA_REQUEST);
      // back to idle phase
      fdc_phase = FDC_PHASE_WRITE_FIRST_COMMAND_BYTE;

    }




    /**
     * fdc_read_data deals with the FDC Read Data
     */
    private void fdc_read_data()
    {

        int sector_index;

        sector_index = fdc_get_sector_index();

        if (sector_index == -1)
        {
          // No sector on the track has the ID: the command ends with ST0 0x40 (abnormal
          // termination) and ST1 0x04 (no data), and C, H, R and N from command bytes 2-5.
          fdc_status_registers[0] = 0x40 | (fdc_side << 2) | fdc_drive;
          fdc_status_registers[1] = 0x04;
          for (int i = 0; i < 7; i++)
          {
            fdc_result_bytes[i] = (i < 3) ? fdc_status_registers[i] : fdc_command_bytes[i - 1];
          }
          fdc_setup_result_phase();
          return;
        }

        // read fdc_execution_buffer
      drive_fetch_sector(fdc_drive,fdc_side,sector_index, fdc_execution_buffer);

      // The transfer length comes from N in command byte 5, as 128 << N; for example, N = 2 gives
      // 1 << 9 = 512 bytes.
      fdc_setup_execution_phase_read(1 << ((fdc_command_bytes[5]) + 7), 0);

    }



    /*
      fdc_read_data_register reads:
       - from fdc_execution_buffer if we are in a read phase
       - from fdc_result_bytes if we are in the result phase
     */
    public int fdc_read_data_register() {

        // Phases with nothing to read return 0xff and leave the state unchanged.
        int data = 0xff;

      switch (fdc_phase)
      {

        default:
          break;

        case FDC_PHASE_EXECUTION_PHASE_READ:
          {

            data = fdc_execution_buffer[fdc_transfer_position];

              fdc_transfer_count--;
              fdc_transfer_position++;


              /* setup for next read_data operation */
              if (fdc_transfer_count == 0)
              {
                // Reading the sector's last byte leads either to the next sector or to the result
                // phase.
                fdc_continue_command();
              }

          }
          break;

        case FDC_PHASE_RESULT_PHASE:
          {

              data = fdc_result_bytes[fdc_transfer_position];

              fdc_transfer_count--;
              fdc_transfer_position++;

              if (fdc_transfer_count == 0)
              {
                // After the last result byte, the FDC is idle and accepts a new command.
                fdc_idle();
              }

          }
          break;




      }

      return data;
    }



    /*
      fdc_read_main_status_register: returns the val of the main status register
      */
    public int fdc_read_main_status_register() {

      return fdc_main_status_register;

    }




    /* the FDC is placed into an idle state */
    private final void fdc_reset() {

      // reset data
        drive_status[0] = 0;
        drive_status[1] = 0;

      // With both drive_status entries at 0, seeks report not ready until loadDiskImage marks
      // drive 0 again; diskimage_data is kept.
      fdc_idle();
    }




    private void fdc_setup_execution_phase_read(int length, int position)
    {

        // DATA_DIRECTION set means bytes flow from the FDC to the CPU; reading then starts at
        // position in fdc_execution_buffer.
        fdc_main_status_register |= (FDC_MSR_DATA_REQUEST | FDC_MSR_DATA_DIRECTION);

        fdc_transfer_count = (length);
        fdc_transfer_position = (position);
        fdc_phase = (FDC_PHASE_EXECUTION_PHASE_READ);

    }



    /* in general is called when we have completed the data stage in the command */
    private void fdc_setup_result_phase()
    {

        // The result count comes from command byte 0, which is why Sense Interrupt Status clears
        // that byte to get a one-byte answer.
        fdc_main_status_register |= (FDC_MSR_DATA_REQUEST | FDC_MSR_DATA_DIRECTION);

        fdc_main_status_register &= ~(FDC_MSR_EXECUTION_PHASE);

        fdc_transfer_count = fdc_get_result_size((fdc_command_bytes[0]) & 0x1f);
        fdc_transfer_position = 0;
        fdc_phase = FDC_PHASE_RESULT_PHASE;

    }




    /**
     * @param data
     */
    public void fdc_write_data_register(int data) {

        // Writes during the execution-read and result phases are ignored.
        switch (fdc_phase)
        {
          case FDC_PHASE_EXECUTION_PHASE_READ :
          default :
            {
            }
            break;

          case FDC_PHASE_WRITE_FIRST_COMMAND_BYTE :
            {

              fdc_command_bytes[0] = data;
              fdc_main_status_register |= FDC_MSR_BUSY;
              // Example: seek 0x0f needs three bytes, so the count becomes 2 and the next two
              // writes fill bytes 1 and 2. One-byte commands run at once.
              fdc_transfer_count = fdc_get_command_size(data & 0x1f);
              fdc_transfer_count--;
              fdc_transfer_position = 1;

              if (fdc_transfer_count == 0)
              {
                fdc_command_setup();
              }
              else
              {
                fdc_phase = FDC_PHASE_WRITE_COMMAND_BYTES;
              }

            }
            break;

          case FDC_PHASE_WRITE_COMMAND_BYTES :
            {

              fdc_command_bytes[fdc_transfer_position] = data;
              fdc_transfer_count--;
              fdc_transfer_position++;

              if (fdc_transfer_count == 0)
              {

                fdc_command_setup();
              }

            }
            break;


        }

    }




    private final void graphics_decode_setup() {

        int i;

        // Mode 0: pen bit 0 comes from byte bit 7, pen bit 1 from bit 3, pen bit 2 from bit 5 and
        // pen bit 3 from bit 1; for example, byte 0x0a gives pen 10. Mode 1: bit 7 gives pen bit 0
        // and bit 3 gives pen bit 1. Mode 2 takes bit 7 alone.
        for (i = 0; i < 256; i++)
        {
          amstrad_mode0_gfx_decode[i] =
          (
              	((i & 0x02) << 2) |
              	((i & 0x20) >> 3) |
              	((i & 0x08) >> 2) |
              	((i & 0x80) >> 7)


          );

          amstrad_mode1_gfx_decode[i] =
          (
              	((i & 0x08) >> 2) |
              	((i & 0x80) >> 7)

          );

          amstrad_mode2_gfx_decode[i] = (i >> 7) & 0x1;

        }

    }


    /**
     * @param event
     * @return
     */
    public boolean handleEvent(Event event) {

        // Key events go to doKey with their press state; mouse and focus events are handled here,
        // and anything else returns false.
        switch (event.id) {
            case Event.KEY_PRESS:
            case Event.KEY_ACTION:
                // A key pressed in the URL field is left to the field as well, so that Return
                // there gives its ACTION_EVENT.
                return doKey(true, event.key, event.modifiers) && event.target != urlField;

            case Event.KEY_ACTION_RELEASE:
            case Event.KEY_RELEASE:
                return doKey(false, event.key, event.modifiers);

            case Event.MOUSE_DOWN:
            	// Clicking takes keyboard focus for the canvas, so keys reach the emulator.
            	canvas.requestFocus();
                return true;

            case Event.GOT_FOCUS:
            case Event.LOST_FOCUS:
            	// Any focus change releases every key, so a key held while focus leaves does not
            	// stay down.
            	amstrad_reset_keyboard();
                return true;
            case Event.ACTION_EVENT:
                // Return in the URL field loads its name at the next pass of the pause loop.
                if (event.target == urlField) {
                    loadFromURLFieldNextInterrupt = true;
                    return true;
                }
                break;
        }
        return false;
    }


    /**
     * @param port
     * @return
     */
    public int inb(int port) {



        int result;
        // 0xff is returned when no device decodes the port.
        result = 0xff;


      // Devices are chosen by clear address bits rather than exact ports, and each later match
      // overwrites result: the CRTC when bit 14 is clear, the PPI when bit 11 is clear, the FDC
      // when bits 10 and 7 are clear.
      if ((port & 0x4000) == 0)
      {

        // CRTC RELATED STUFF
        switch ((port >> 8) & 3)
        {

          // Bits 8-9 equal to 3 read the selected CRTC register; the other CRTC values leave 0xff.
          case 3 :
            result = crtc_read_reg();

            break;

          default :
            break;

        }

      }



      if ((port & 0x0800) == 0)
      {


        // PPI - PROGRAMMABLE PERIPHERAL INTERFACE 82C55
        switch ((port >> 8) & 3) {


          // Example: port 0xf400 has bit 11 clear and bits 8-9 at 0, so it reads port A.
          case 0 :

          	result = ppi_read_port_a();
            break;

          case 1 :

          	result = ppi_read_port_b();
            break;

          case 2 :

          	result = ppi_read_port_c();
            break;

          default :
            break;

        }

      }



      if ((port & 0x0480) == 0)
      {

        // FDC - NEC uPD765 compatible

        switch (((port & 0x0100) >> 7) | (port & 0x0001))
        {


          // The index is port bit 8 moved to bit 1 plus port bit 0; for example, 0xfb7e gives 2
          // (status) and 0xfb7f gives 3 (data).
          case 0x02 :

            result = fdc_read_main_status_register();
            break;

          case 0x03 :

            result = fdc_read_data_register();
            break;

          default :
            break;
        }

      }


      return result;

    }



    /**
     * Interrupt
     */
    public final int interrupt() {


    	// Display appropriate components
    	paintBuffer();

        // Housekeeping runs only on every sixth call; otherwise a call just paints and returns the
        // superclass result.
        interruptCounter++;

        if (interruptCounter%6 == 0) {

            // The pause loop blocks the thread calling interrupt, polling every 500 ms until
            // pauseOrResume clears the flag from event handling. Each pass shows a message and
            // serves a pending repaint or load.
            if (pauseAtNextInterrupt)
            {


                urlField.show();
                pausedThread = Thread.currentThread();
                while (pauseAtNextInterrupt) {

                    showMessage("Jane Roe & John Doe");
                    if (refreshNextInterrupt) {
                        refreshNextInterrupt = false;
                        paintBuffer();
                    }
                    if (loadFromURLFieldNextInterrupt) {
                        loadFromURLFieldNextInterrupt = false;
                        // A failed load is reported, and the emulator stays paused for another name.
                        try {
                            loadFile(urlField.getText());
                        }
                        catch (Exception exception) {
                            System.err.println(exception);
                            exception.printStackTrace();
                        }
                        // After a load attempt, the loop starts over without sleeping, so the
                        // flags are checked again at once.
                        continue;
                    }
                    try {
                       Thread.sleep(500);
                    }
                    catch (Exception e) {}
                }
                pausedThread = null;
                urlField.hide();
            }
            if (refreshNextInterrupt) {
                refreshNextInterrupt =  false;
                paintBuffer();
            }
            if (resetAtNextInterrupt) {
                resetAtNextInterrupt =  false;
                // reset() runs here, on the thread calling interrupt, not in the key handler that
                // asked for it.
                reset();
            }


            // Every 600 interrupts, 2000 ms at the CPC's 300 a second, as refreshSpeed's formula
            // takes.
            if (interruptCounter%600 == 0) {
                refreshSpeed();
            }

            if (interruptCounter%refreshRate == 0) {

    		  	screenPaint();
            	paintBuffer();
            }


            /* Real-speed hack: the timings don't need to be very accurate */
            timeOfLastInterrupt = System.currentTimeMillis();

            // Sample every 4th pass and sleep if the period was shorter than 40ms
            if (interruptCounter%4 == 0) {

            	// Inside the sixth-interrupt block, this test passes when interruptCounter is a
            	// multiple of 12. Example: in slow mode a 30 ms sample period sleeps 20 ms,
            	// stretching it to about 50 ms.
            	long samplePeriod = timeOfLastInterrupt - timeOfLastSample;
            	timeOfLastSample = timeOfLastInterrupt;

        		if (!runAtFullSpeed && samplePeriod < 40) {
        		try {
            		Thread.sleep(50 - samplePeriod);
        		}
        		catch (Exception e) {
            	}

        		}

            }
            // sleepHack milliseconds are slept on each sixth interrupt, whatever the speed mode.
            if (sleepHack > 0) {
                try {
                    Thread.sleep(sleepHack);
                }
                catch (Exception e) {
                }
            }
        }

    return super.interrupt();

    }


    /**
     * @param name
     * @param inputstream
     * @exception Exception
     */
    public void loadAMSDOSROM(String name, InputStream inputstream) throws Exception {


        // A stream shorter than 16K leaves the rest of the array at 0.
        readBytes(inputstream, amstrad_amsdos_rom, 0, 16384);

        // Fixed locations are then overwritten with set values, so every AMSDOS image loaded here
        // runs with these bytes changed.
        amstrad_amsdos_rom[0x7e0] = 0xc9;
        amstrad_amsdos_rom[0x7d0] = 0x00;
        amstrad_amsdos_rom[0x7d1] = 0x00;
        amstrad_amsdos_rom[0x931] = 0x00;
        amstrad_amsdos_rom[0x932] = 0x00;
        amstrad_amsdos_rom[0x933] = 0x00;
        amstrad_amsdos_rom[0x934] = 0x00;
        amstrad_amsdos_rom[0x935] = 0x00;
        amstrad_amsdos_rom[0x96e] = 0x00;
        amstrad_amsdos_rom[0x96f] = 0x00;
        amstrad_amsdos_rom[0x970] = 0x00;
        amstrad_amsdos_rom[0x972] = 0x00;
        amstrad_amsdos_rom[0x973] = 0x00;
        amstrad_amsdos_rom[0x5d4] = 0x01;
        amstrad_amsdos_rom[0x5d5] = 0x00;
        amstrad_amsdos_rom[0x5d6] = 0x01;
        amstrad_amsdos_rom[0x5d7] = 0x00;

    }

    /**
     * @param name
     * @param inputstream
     * @param length
     * @exception Exception
     */
    public void loadDiskImage(String name, InputStream inputstream, int length) throws Exception {

        // A negative length means unknown: the stream is read to its end into memory to count the
        // bytes, then replaced by a stream over that copy.
        if (length < 0) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            // Use BufferedInputStream for speed reading of file if read from net
            InputStream bufferedinputstream = new BufferedInputStream(inputstream, 4096);
            length = 0;
            int value;
            while ((value = bufferedinputstream.read()) != -1) {
                bytearrayoutputstream.write(value);
                length++;
            }
            inputstream = new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
        }

        // The previous image is replaced even when the new data matches neither header.
        diskimage_data = new int[length];
        readBytes(inputstream, diskimage_data, 0, length);

            /* establish image type */



        if (diskimage_is_dsk())
        {

          // Only drive 0 receives the image.
          diskimage_type = 0;

          drive_status[0] = DRIVE_STATUS_DISK_INSERTED;

          dsk_setup_track_offsets();

        }
        else if (diskimage_is_extended_dsk())
        {


          drive_status[0] = DRIVE_STATUS_DISK_INSERTED;


          diskimage_type = 1;

          extended_dsk_setup_track_offsets();

        }
        else
        {

          // Unrecognised data leaves drive_status and the track offsets as they were.
          diskimage_type = -1;

        }


     }

    /**
     * Loads a disk image (a name ending in .dsk) or else a snapshot, from a URL or else a file.
     * @param name
     * @exception Exception
     */
    public void loadFile(String name) throws Exception {
        InputStream inputstream;
        try {
            // A string that parses as a URL is opened as one; a MalformedURLException falls back
            // to a local file name.
            inputstream = new URL(name).openStream();
        }
        catch (MalformedURLException exception) {
            inputstream = new FileInputStream(name);
        }
        try {
            // The suffix test ignores case, so NAME.DSK also loads as a disk image.
            if (name.toLowerCase().endsWith(".dsk")) {
                loadDiskImage(name, inputstream, -1);
            } else {
                loadSnapshot(name, inputstream, -1);
            }
        }
        finally {
            // The stream is closed whether the load succeeds or throws.
            inputstream.close();
        }
    }

    /**
     * @param name
     * @param inputstream
     * @exception Exception
     */
    public void loadOSROM(String name, InputStream inputstream) throws Exception {

        // Bank 0 reads the first 16K as the lower ROM, and the second 16K serves as the upper ROM
        // for every ROM number except 7.
        readBytes(inputstream, amstrad_os_rom, 0, 0x8000);

    }

    /**
	 * @param name snapshot name
	 * @param inputstream InputStream
     * @exception Exception
     */
    public void loadSnapshot(String name, InputStream inputstream, int length) throws Exception {

        // Same whole-stream buffering as loadDiskImage when length is negative.
        if (length < 0) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            // Use BufferedInputStream for speed reading of file if read from net
            InputStream bufferedinputstream = new BufferedInputStream(inputstream, 4096);
            length = 0;
            int value;
            while ((value = bufferedinputstream.read()) != -1) {
                bytearrayoutputstream.write(value);
                length++;
            }
            inputstream = new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
        }

        // The snapshot must hold at least 0x10100 values, since memory is copied from 0x100 up to
        // 0x100ff.
        int[] snapshot = new int[length];
        readBytes(inputstream, snapshot, 0, length);

        // Values from 0x11 to 0x24 go in order to the superclass setters; 16-bit values are built
        // little-endian from byte pairs, for example snapshot[0x23] | snapshot[0x24] << 8.
        F(snapshot[0x11]);
        A(snapshot[0x12]);
        C(snapshot[0x13]);
        B(snapshot[0x14]);
        E(snapshot[0x15]);
        D(snapshot[0x16]);
        L(snapshot[0x17]);
        H(snapshot[0x18]);

        R(snapshot[0x19]);

        I(snapshot[0x1a]);

        IFF1(snapshot[0x1b] != 0);
        IFF2(snapshot[0x1c] != 0);

        IX(snapshot[0x1d] | (snapshot[0x1e] << 8));
        IY(snapshot[0x1f] | (snapshot[0x20] << 8));

        SP(snapshot[0x21] | (snapshot[0x22] << 8));
        PC(snapshot[0x23] | (snapshot[0x24] << 8));

        // Extract required IM
        switch (snapshot[0x25] & 0x03) {

          // Values 2 and 3 both fall to the default and pass 2.
          case 0:
            IM(0);
            break;

          case 1:
            IM(1);
            break;

          default:
            IM(2);
            break;
        }

        // ex_af_af and exx are called before and after, so the same setters are applied to
        // 0x26-0x2d between the two swaps.
        ex_af_af();
        exx();
        F(snapshot[0x26]);
        A(snapshot[0x27]);
        C(snapshot[0x28]);
        B(snapshot[0x29]);
        E(snapshot[0x2a]);
        D(snapshot[0x2b]);
        L(snapshot[0x2c]);
        H(snapshot[0x2d]);
        ex_af_af();
        exx();


        // Gate array stuff
        for (int i = 0; i < 17; i++)
        {

          // Each pen is selected and then given its colour as a class 0x40 write, so render
          // colours update and a redraw is flagged wherever a colour differs.
          amstrad_ga_write(i);
          amstrad_ga_write((snapshot[0x2f + i] & 0x1f) | 0x40);

        }

        // Re-selects the pen stored at 0x2e. The bytes at 0x40 and 0x41 are written as they are,
        // so their top two bits decide which gate array function each one performs.
        amstrad_ga_write(snapshot[0x2e]);

        amstrad_ga_write(snapshot[0x40]);
        amstrad_ga_write(snapshot[0x41]);


        // CRTC stuff
        for (int i = 0; i < 18; i++)
        {

          // The registers are stored directly, without crtc_write_reg, so no bank rescan happens;
          // the shadow is rebuilt at the end instead.
          crtc_registers[i] = snapshot[0x43 + i];

        }

        crtc_regindex = snapshot[0x42];


        // ROM stuff
        amstrad_rom_select(snapshot[0x55]);


        // PPI stuff
        ppi_write_control(snapshot[0x59]);
        // The control word goes first because a mode set clears all three ports; the port values
        // then overwrite those zeros.
        ppi_write_port_a(snapshot[0x56]);
        ppi_write_port_b(snapshot[0x57]);
        ppi_write_port_c(snapshot[0x58]);


        // PSG stuff
        for (int i = 0; i < 16; i++)
        {

          psg_registers[i] = snapshot[0x5b + i];

        }
        psg_regindex = snapshot[0x5a];


        // Memory
        for (int i = 0; i < 0x10000; i++)
        {

          amstrad_memory[i] = snapshot[0x100 + i];

        }

        // The shadow is set equal to the screen bank, so only later writes get queued as changes.
        // Example: R12 0x30 copies from 0xc000.
        int screenPointerAdjust = (crtc_registers[12] & 0x30) << 10;
        for (int scan = 0; scan < 16384; scan++)
        {

          amstrad_scr_bytes[scan] = amstrad_memory[screenPointerAdjust + scan];

        }

    }




    /**
     * @param port
     * @param data
     */
    public void outb(int port, int data, int cyclesBeforeRead) {

        // As in inb, devices decode on clear address bits, and one write can reach several of
        // them. The gate array needs bits 15-14 to be 01, as in 0x7f00.
        if ((port & 0xc000) == 0x4000)
      {

        // GATE ARRAY
        amstrad_ga_write(data);

      }



      // CRTC: bits 8-9 equal to 0 select a register and 1 writes it; 2 and 3 are ignored here.
      if ((port & 0x4000) == 0)
      {

	  		switch ((port >> 8) & 3) {

			  case 0 :
	      		crtc_write_regindex(data);
	      		break;

	    		case 1 :
	      		crtc_write_reg(data);
	      		break;

	    		default :
	      		break;


   	  }

      }



      // ROM select needs only bit 13 clear, as in 0xdf00.
      if ((port & 0x2000) == 0)
      {

        // ROM SELECT

        amstrad_rom_select(data);

      }



      if ((port & 0x0800) == 0)
      {

        // PPI - PROGRAMMABLE PERIPHERAL INTERFACE 82C55



        switch ((port >> 8) & 3)
        {


          	case 0 :

					ppi_write_port_a(data);

	      		break;

				case 1 :

					ppi_write_port_b(data);

	      		break;

				case 2 :

					ppi_write_port_c(data);

	      		break;

				case 3 :

					ppi_write_control(data);

	      		break;

				default :
	      		break;

        }

      }





      if ((port & 0x0480) == 0)
      {

        // FDC - NEC uPD765 compatible

        switch (((port & 0x0100) >> 7) | (port & 0x0001))
        {


          // Only the data register (index 3) is writable; writes to the status address are
          // dropped.
          case 0x3 :

            fdc_write_data_register(data);

            break;


          default :
            break;

        }

      }

    }



    public void paintBuffer() {

    	// Copies the whole buffer image to the canvas on every interrupt and on repaint.
    	canvasGraphics.drawImage(bufferImage, 0, 0, null);

    }


    public void pauseOrResume() {

        // With no thread waiting, a pause is requested for the next sixth interrupt. Otherwise,
        // clearing the flag lets the waiting loop exit after at most one 500 ms sleep.
        if (pausedThread == null) {
            pauseAtNextInterrupt = true;
        } else {
            pauseAtNextInterrupt = false;
        }

    }

    /**
     * @param addr
     * @return
     */
    public int peekb(int addr) {

        // Example: 0xc123 is bank 3 at offset 0x123; with the upper ROM mapped (source 1, base
        // 0x4000), it reads amstrad_os_rom[0x4123].
        int bank = addr >> 14 & 3;
        int offset = amstrad_read_offset[bank];

        switch (amstrad_read_location[bank]) {

          case 0 :
            return amstrad_memory[offset + (addr & 0x3fff)];

          case 1 :
            return amstrad_os_rom[offset + (addr & 0x3fff)];

          case 2 :
            return amstrad_amsdos_rom[offset + (addr & 0x3fff)];

          default :
            // Unknown source codes read as 0xff.
            return 0xff;
        }

    }

    /**
     * @param addr
     * @return
     */

    public int peekw(int addr) {

    // Little-endian. At 0xffff the high byte comes from 0x10000, which the & 3 bank mask in peekb
    // wraps to bank 0, offset 0.
    return peekb(addr) | (peekb(addr + 1) << 8);

    }


    /**
     * @param offset
     * @param data
     */
    private final void plot(int offset, int data)
    {

      // Both callers pass an offset within the 16K bank. Only a changed value updates the shadow
      // and queues the offset.
      if (data != amstrad_scr_bytes[offset])
      {

        amstrad_scr_bytes[offset] = data;
        plot_update(offset);

      }

    }




    /**
     * @param offset
     */
    private void plot_update(int offset)
    {

      // The used flag stops an offset from being linked twice. Example: plotting 5 and then 9
      // gives first = 9, link[9] = 5 and link[5] = -1.
      if (scr_bytes_used[offset] == 0)
        {

            scr_bytes_used[offset] = -1;

            if (first == -1)
            {

                first = offset;
                scr_bytes_linked_list[offset] = -1;

            }
            else
            {

                scr_bytes_linked_list[offset] = first;
                first = offset;

            }

      }

    }



    /**
     * @param addr
     * @param data
     */
    public void pokeb(int addr, int data) {

        // Writes land in RAM through the write table; a non-zero source code discards the byte.
        int bank = addr >> 14 & 3;

        switch (amstrad_write_location[bank]) {

          case 0 :
            amstrad_memory[amstrad_write_offset[bank] + (addr & 0x3fff)] = data;
            break;

          default :
            break;

        }

        // Record changes to the bank holding the screen
      if (bank == ((crtc_registers[12] >> 4) & 3)) {
      	// The screen bank is matched on the CPU address window (addr bits 14-15) against R12 bits
      	// 4-5. The shadow copy takes data whatever the write mapping did with it.
      	plot(addr & 0x3fff, data);
      }
    }

    /**
     * @param addr
     * @param word
     */
    public void pokew(int addr, int word) {

        // Little-endian, with each byte going through pokeb, so screen change tracking sees both.
        pokeb(addr, word & 0xff);
        pokeb(addr + 1, word >> 8);

    }


    /**
     * @param port
     * @return
     */
    private final int ppi_read_port(int port) {

        // Input bits come from ppi_inputs and output bits from the latch. Example: io 0xf0, inputs
        // 0x2f and latch 0x05 give 0x25.
        return ppi_inputs[port] & ppi_io[port] | ppi_latches[port] &~ ppi_io[port];

    }



    private final int ppi_read_port_a() {

        // Port C is applied first, so a PSG read selected there loads ppi_inputs[0] before port A
        // is returned.
        amstrad_handle_port_c();
        return ppi_read_port(0);
    }



    private final int ppi_read_port_b() {

        // Bits configured as inputs read the fixed value 0x1f.
        ppi_inputs[1] = 0x1f;
        return ppi_read_port(1);
      }


    private final int ppi_read_port_c() {

      // Input bits of port C read the fixed value 0x2f; output bits return the latch.
      ppi_inputs[2] = 0x2f;


      return ppi_read_port(2);

    }



    /**
     * @param control
     */
    private final void ppi_write_control(int control) {

        int bit;

        // MODE SET FLAG
        if ((control & (PPI_CONTROL_FUNCTION)) != 0) {

          // Mode set: each port's direction mask is rebuilt, then all three ports are written with
          // 0. Example: 0x82 makes port A an output, port B an input and both halves of port C
          // outputs.
          ppi_control = control;

          // PORT A
          if ((ppi_control & PPI_CONTROL_PORT_A_IO) != 0)
          {

            ppi_io[0] = 0xff; // input

          }
          else
          {

            ppi_io[0] = 0x00; // output

          }



          // PORT B
          if ((ppi_control & PPI_CONTROL_PORT_B_IO) != 0)
          {

            ppi_io[1] = 0xff; // input

          }
          else
          {

            ppi_io[1] = 0x0; // output

          }



          // PORT C - (4 bits) or (4 bits)
          ppi_io[2] = 0x00;

          // Port C's halves are set separately: an input upper half adds 0xf0 and an input lower
          // half adds 0x0f.
          if ((ppi_control & PPI_CONTROL_PORT_C_UPPER_IO) != 0)
          {

            ppi_io[2] |= 0xf0;

          }

          if ((ppi_control & PPI_CONTROL_PORT_C_LOWER_IO) != 0)
          {

            ppi_io[2] |= 0x0f;

          }


          // reset ppi port data
          ppi_write_port_a(0);
          ppi_write_port_b(0);
          // Writing port C last runs amstrad_handle_port_c with 0, which selects keyboard row 0
          // and no PSG function.
          ppi_write_port_c(0);

        }
        else
        {

          // PORT C SET/RESET

          // check bit
          bit = (control >> 1) & 0x07;

          // set or reset bit?
          if ((control & 0x01) == 0x01)
          {

            // Example: control 0x07 sets bit 3, since (0x07 >> 1) & 7 = 3 and bit 0 is 1; control
            // 0x06 would clear it.
            ppi_latches[2] |= (1 << bit);

            }
            else
            {

                ppi_latches[2] &= ~(1 << bit);

            }

            // The new latch goes through ppi_write_port_c, so the keyboard row and PSG function
            // also follow single-bit changes.
            ppi_write_port_c(ppi_latches[2]);

        }

    }



    /**
     * @param port
     * @param data
     */
    private final void ppi_write_port(int port, int data) {

        ppi_latches[port] = data;
        // Outputs carry latch bits where the port is an output and read 1 where it is an input.
        // Example: latch 0xc0 with io 0x0f gives 0xcf.
        ppi_outputs[port] = (ppi_latches[port] & ~ppi_io[port]) | (0xff & ppi_io[port]);

    }


    /**
     * @param data
     */
    private final void ppi_write_port_a(int data) {


      ppi_write_port(0, data);
      // Port C's function is re-run, so an active PSG write or index latch takes the new port A
      // value at once.
      amstrad_handle_port_c();

    }


    /**
     * @param data
     */
    private final void ppi_write_port_b(int data) {

      // Port B writes only update its latch and outputs.
      ppi_write_port(1, data);

    }


    /**
     * @param data
     */
    private final void ppi_write_port_c(int data) {

      ppi_write_port(2, data);
      amstrad_handle_port_c();

    }



    /* Read current PSG register */
    private final int psg_read_reg() {

        if (psg_regindex == 14)
        {

          // Register 14 returns the selected keyboard row while register 7 bit 6 is clear, and
          // 0xff otherwise. Other registers return what was last written.
          return (((psg_registers[7] & 0x40) == 0) ? amstrad_read_keyboard() : 0xff);

        }

        return psg_registers[psg_regindex];

    }



    /* Write data to current PSG register */
    private final void psg_write_reg(int data) {

        psg_registers[psg_regindex] = data;

    }



    /**
     * @param data
     */
    private final void psg_write_regindex(int data) {

        // The index is kept within the 16 PSG registers.
        psg_regindex = data & 0xf;

    }



    /**
     * @param inputstream
     * @param buffer
     * @param offset
     * @param length
     * @return
     * @exception Exception
     */
    private int readBytes(InputStream inputstream, int buffer[], int offset, int length) throws Exception {

        try {
            // A length of 0 makes the BufferedInputStream constructor throw
            // IllegalArgumentException, which is printed and rethrown like any other failure.
            BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream, length);
            byte bytes[] = new byte[length];



            for (int remaining = length; remaining > 0; ) {
                // read may return fewer bytes than asked for, so the loop continues at length -
                // remaining until all bytes arrive or the stream ends.
                int n = bufferedinputstream.read(bytes, length - remaining, remaining);
                // Stop at end of stream
                if (n < 0) break;
                remaining -= n;
            }




            for (int index = 0; index < length; index++)
            {
              // Signed bytes become 0-255, so -1 becomes 255. If the stream ends early the rest
              // stays 0 and the full count length is still returned.
              buffer[index + offset] = (bytes[index] + 256) & 255;
            }

            return length;
        }
        catch(Exception exception)
        {
            System.err.println(exception);
            exception.printStackTrace();
            throw exception;
        }
    }

    public final void refreshSpeed() {

        long thisTime = timeOfLastInterrupt;
        // newSpeed is a percentage, 200000 divided by the elapsed milliseconds: 2000 ms gives 100
        // and 4000 ms gives 50. The first call only records the time, and a zero interval gives
        // Infinity, which the int cast turns into Integer.MAX_VALUE.
        if (oldTime != 0) newSpeed = (int)(200000.0 / (thisTime-oldTime));
        oldTime = thisTime;

	// If sleepHack is set then always give user opportunity to clear it...
        if (statsMessage != null && sleepHack > 0 && statsMessage != cancelMessage) {
            // While sleepHack is on, a shown message is replaced by cancelMessage. With no
            // message, or cancelMessage already showing, the message is cleared so the speed line
            // returns.
            showMessage(cancelMessage);
        } else {
            showMessage(null);
        }

    }


    public void repaint() {

        // Paints now and asks for another paint at the next sixth interrupt.
        refreshNextInterrupt = true;
        paintBuffer();

    }

    public void reset() {

        // CPU first, then the hardware, then the decode tables the renderers need.
        super.reset();

        amstrad_reset();
        graphics_decode_setup();

    }


    public final void screenPaint() {

    	// Writing Rn for crtc_registers[n]: the full pass draws R6 rows of R9 + 1 lines each, one
    	// pixel row per line, so R6 × (R9 + 1) must not exceed H. For example, 25 × 8 = 200.
    	if (refreshscreen == false) {

    		update_changes();
    		return;

    	}

    	int irow, iscan, ichar, screenPtr, memoryAddr;
    	int screenLoc = 0;

    	int offset;
    	// A full redraw replaces the incremental one, so queued offsets are discarded first.
    	for (offset = 0; offset < 16384; offset++) scr_bytes_used[offset] = 0;

    	refreshscreen = false;

    	first = -1;

    	// Character address from R12 and R13: bits 12-13 (R12 bits 4-5) pick the bank, and the
    	// rest is the start offset.
    	screenPtr = ((crtc_registers[12] & 0xff) << 8) | (crtc_registers[13] & 0xff);
    	memoryAddr = screenPtr;

    	// For every character row in the standard CRTC screen
    	for (irow = 0; irow < crtc_registers[6];irow++)
    	{
    		// For every scan line in the current character row
            for (iscan = 0; iscan < ((crtc_registers[9] &  0x1f) + 1); iscan++)
       	    {
                    int adr = 0;
                    // Every line of a character row starts again at the row's first character
                    // address.
                    memoryAddr = screenPtr;


                    // For every character in the current scan line in the current row
                    for (ichar = 0; ichar < (crtc_registers[1] & 0x3f); ichar++)
                    {

                        amstrad_render_mode_x(adr + screenLoc * W, ((memoryAddr & 0x3000) << 2) | ((iscan & 7) << 11) | ((memoryAddr & 0x3ff) << 1));

                        // Each character is two bytes drawn as eight pixels, so R1 = 40 gives 320
                        // pixels per line.
                        adr += 8;

                        memoryAddr++;

                    }

                    // Increment Y screen co-ordinate
                    screenLoc++;
            }

            // Advance screen pointer
            screenPtr = memoryAddr;

        }

    }


    // Set the border width and reposition the components
    public void setBorderWidth(int borderWidth) {

        // borderWidth also places the stats text in statsPaint, which draws nothing while it is
        // below 10.
        this.borderWidth = borderWidth;


      canvas.move(this.borderWidth, this.borderWidth);

      // The URL field sits at the top-left and spans the parent's preferred width.
      urlField.reshape(0, 0, parent.preferredSize().width, urlField.preferredSize().height);


    }

    /**
     * @param message
     */
    public void showMessage(String message) {

        // A null message makes statsPaint show the speed line.
        statsMessage = message;
        oldSpeed = -1; // Force refresh if message changes

        statsPaint();

    }

    public final void statsPaint() {

        // oldSpeed is updated before the visibility test, so a skipped draw is not retried until
        // the speed or the message changes.
        if (oldSpeed == newSpeed) return;
        oldSpeed = newSpeed;

      if (! showStats || borderWidth < 10) return;

      String s;

      if (statsMessage != null) {
        s = statsMessage;
      } else {

          // Example: full speed, newSpeed 97 and sleepHack 20 give "Full Speed: 97%, Sleep: 20".
          // While newSpeed is 0, the text is "Speed: calculating".
          s = ((runAtFullSpeed) ? fullSpeed : slowSpeed);

          if (newSpeed > 0) s = s + newSpeed + "%";
          else s= "Speed: calculating";

          if (sleepHack > 0) {
              s = s + ", Sleep: " + sleepHack;
          }


      }

      // The text goes in the border strip below the canvas.
      int top = borderWidth + canvas.size().height;
      // The band is cleared with the parent background before drawing, and the Graphics from
      // getGraphics is disposed afterwards.
      Graphics g = parent.getGraphics();
      g.setColor(parent.getBackground());
      g.fillRect(0, top, parent.size().width, borderWidth);
      g.setColor(canvas.getForeground());
      g.drawString(s, borderWidth, top + g.getFontMetrics().getAscent());
      g.dispose();

    }

    private final void toggleSpeed() {

        runAtFullSpeed = !runAtFullSpeed;

        // Showing the current message again forces statsPaint to redraw with the new mode name.
        showMessage(statsMessage);

    }




    /**
     * Screen update using change list
     */
    public final void update_changes()
    {

        int scr_offset, old_first, scan, counter;
        int x, y, mem_off;

        // Each queued offset is turned back into screen coordinates from the current CRTC
        // registers and redrawn as one 8-pixel strip.
        old_first = first;

        if (old_first < 0) return;

        counter = 0;

        // go and update the changes
        do {

            // Character index from the screen start: offset bits 1-10 are MA bits 0-9, minus the
            // start address, wrapped at 0x400. Example: R1 40, R9 7, start 0 and offset 0x0852
            // give index 41, so x is 8, the line is 1 and y is 9.
            scr_offset = (((old_first >> 1) & 0x3ff) - (((crtc_registers[12] & 3) << 8) | (crtc_registers[13] & 0xff))) & 0x3ff;

            scan = (old_first >> 11) & 7;
            // R1 must be non-zero here, or the modulo throws ArithmeticException.
            x = ((scr_offset % crtc_registers[1])) * 8;
            y = ((scr_offset / crtc_registers[1])) * (crtc_registers[9] + 1);
            y += scan;


            // Bit 0 is dropped so the strip starts at the even byte of its character, and the bank
            // from R12 bits 4-5 is added.
            mem_off = ((old_first & 0x3ffe) | ((crtc_registers[12] & 0x30) << 10));

            amstrad_render_mode_x(x + (y * W), mem_off);


            x += 8;
            counter++;

            // Clearing the flag lets the offset be queued again.
            scr_bytes_used[old_first] = 0;
            old_first = scr_bytes_linked_list[old_first];

            // Guard against an endless change list
            if (counter >= 16384) old_first = -1;

        } while (old_first != -1);

        // The list is empty after the walk; old links are overwritten when offsets are queued
        // again.
        first = -1;

    }

}
