import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{

	public static MainMidlet instance;
	private GameCanvas2 engine;
	public static String[] texts;
	
	
	
	public MainMidlet()
	{
		instance = this;
		engine = new GameCanvas2( this );
	}
	
	public final void startApp()
	{
	}
	
	
	public final void pauseApp()
	{
		if ( engine != null )
			GameCanvas2.pauseRequested = true;
	}
	
	public final void destroyApp( boolean unconditional )
	{
		RecordStorage.saveRecord( 0 );
		GameCanvas2.running = false;	
	}
	
	
	public static final void loadTexts( String path )
	{
		try
		{
			InputStream is = null ;
			DataInputStream dis = null ;
			is = instance.getClass().getResourceAsStream( path );
			dis = new DataInputStream( is );
			// The resource holds a 32-bit count followed by that many modified-UTF-8 strings. Any
			// read failure is only printed, so the table can be left partly filled.
			texts = new String[ dis.readInt() ];
			
			for ( int i = 0 ; i < texts.length ; i++ )
				texts[i] = dis.readUTF();
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	
	public static final String getText( int idx )
	{
		if ( idx < texts.length )
			return texts[ idx ];
		return "No text: " + idx;
	}	
	

	
	public static final String formatText( int textId,  int[]iparams, String[]sparams )
	{
		String str = new String( getText( textId ) );
		// Counts come from iparams if it is given, otherwise from sparams. With both null the
		// count is -1 and the text comes back unchanged.
		int count = iparams != null ?  iparams.length : sparams != null ? sparams.length : -1 ;
		
		for( int i = 0 ; i < count ; i++ )
		{
			// Each pass fills only the first remaining %U, so parameters go in left to right. For
			// example, "%U of %U" with {"3","5"} gives "3 of 5". A null string entry falls back to
			// the text id at the same index in iparams.
			if ( sparams != null && sparams[i] != null )
				str = replaceToken( str, "%U", sparams[i]  );
			else
				str = replaceToken( str, "%U", getText( iparams[i] ) );
		}
		return str;
	}

		
		
	public static final  String formatTextArgs( int idx, String[] args )
	{
		return formatText( idx, null,  args );
	}
	
	
			
	public static final String replaceToken( String text, String token, String info )
	{
		int idx = 0, offs = 0;
		String newStr = null;
		
		// Only the first occurrence is replaced. If the token is absent, the text is returned as
		// is.
		if ( ( offs = text.indexOf( token ) ) != -1 )
		{
			newStr = new StringBuffer( text.substring( 0, offs ) ).append( info ).append
			(  text.substring( offs + token.length() ) ).toString();
		}
		else
			newStr = text;
		return newStr; 
	}


	
}
