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
			InputStream in = null ;
			DataInputStream dataIn = null ;
			in = instance.getClass().getResourceAsStream( path );
			dataIn = new DataInputStream( in );
			// The resource holds a 32-bit count followed by that many modified-UTF-8 strings. Any
			// read failure is only printed, so the table can be left partly filled.
			texts = new String[ dataIn.readInt() ];
			
			for ( int i = 0 ; i < texts.length ; i++ )
				texts[i] = dataIn.readUTF();
			dataIn.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	
	public static final String getText( int textId )
	{
		if ( textId < texts.length )
			return texts[ textId ];
		return "No text: " + textId;
	}	
	

	
	public static final String formatText( int textId,  int[]textIdParams, String[]stringParams )
	{
		String text = new String( getText( textId ) );
		// Counts come from textIdParams if it is given, otherwise from stringParams. With both null
		// the count is -1 and the text comes back unchanged.
		int count = textIdParams != null ?  textIdParams.length : stringParams != null ? stringParams.length : -1 ;
		
		for( int i = 0 ; i < count ; i++ )
		{
			// Each pass fills only the first remaining %U, so parameters go in left to right. For
			// example, "%U of %U" with {"3","5"} gives "3 of 5". A null string entry falls back to
			// the text id at the same index in textIdParams.
			if ( stringParams != null && stringParams[i] != null )
				text = replaceToken( text, "%U", stringParams[i]  );
			else
				text = replaceToken( text, "%U", getText( textIdParams[i] ) );
		}
		return text;
	}

		
		
	public static final  String formatTextArgs( int textId, String[] args )
	{
		return formatText( textId, null,  args );
	}
	
	
			
	public static final String replaceToken( String text, String token, String replacement )
	{
		int idx = 0, tokenStart = 0;
		String result = null;
		
		// Only the first occurrence is replaced. If the token is absent, the text is returned as
		// is.
		if ( ( tokenStart = text.indexOf( token ) ) != -1 )
		{
			result = new StringBuffer( text.substring( 0, tokenStart ) ).append( replacement ).append
			(  text.substring( tokenStart + token.length() ) ).toString();
		}
		else
			result = text;
		return result; 
	}


	
}
