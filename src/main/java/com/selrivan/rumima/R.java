package com.selrivan.rumima;

/**
 * Automatisch generierte R-Klasse für das Paket com.selrivan.rumima.
 */
public final class R {

  private R() {}

  /** Anwendungssymbole. */
  public static final class mipmap {
    private mipmap() {}

    /** Kennung für die Anwendungssymbole. */
    public static int ic_launcher = 0x7f0d0000;
    /** Kennung für die Anwendungssymbole. */
    public static int ic_launcher_round = 0x7f0d0001;
  }

  /** Ressourcen für String-Werte. */
  public static final class string {
    private string() {}

    /** Kennung für den App-Name. */
    public static int app_name = 0x7f0f001c;
  }

  /** Anwendungsstile und -design. */
  public static final class style {
    private style() {}

    public static int Theme_Rumima = 0x7f100279;
    /** Button für den Dialog-Alert. */
    public static int Rumima_Dialog_Button = 0x7f100156;
    /** Button in Schlussposition für den Dialog-Alert. */
    public static int Rumima_Dialog_Button_End = 0x7f100157;
    /** Button in Mittenposition für den Dialog-Alert. */
    public static int Rumima_Dialog_Button_Neutral = 0x7f100158;
    /** Button in Startposition für den Dialog-Alert. */
    public static int Rumima_Dialog_Button_Start = 0x7f100159;
    /** Stil für benutzerdefinierte Dialogfenster. */
    public static int Rumima_Dialog_Alert = 0x7f100155;
  }

  /** Weitere XML Ressourcen. */
  public static final class xml {
    private xml() {}

    /** Kennung für Pfade zu nutzenden Speicher-Orten. */
    public static int file_paths = 0x7f120000;
    /** Kennung für die Netzwerk-Sicherheitskonfiguration. */
    public static int network_security_config = 0x7f120001;
  }
}
