/*
 * Models a tree of nodes, each holding an id, a type, optional short parameters, flags, an
 * optional DataBlock and ordered children that point back to their parent. The byte-array
 * constructor and toBytes mirror each other field by field, and nest each child as a
 * length-prefixed block, so a whole tree is saved and restored recursively. A cursor walks the
 * children one at a time through currentChild, advanceCursor and isCursorAtEnd. The static create
 * methods each build a single node with a DataBlock of a fixed type, a few filled slots and fixed
 * flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SceneNode
{
	/**
	 * groupId and slot default to -1. slot holds the index given when the node was inserted under
	 * its parent.
	 */
	public int id, type, groupId = -1, slot = -1;
	public int[] params;
	public int flags;
	public Sprite style;
	public SceneNode link;
	// The saved link and parent ids that the byte-array constructor reads, kept until
	// Renderer.linkTask turns them back into link and parent.
	public int spriteId = -1, layer = -1;
	public DataBlock data;
	public int cursor;
	public SceneNode[] children;
	public SceneNode parent;
	public boolean active;
	public int timer = -1;
	
	/**
	 * Counter for nodes made with the no-argument constructor, starting at 10000. toBytes gives up
	 * on a node whose direct child has an id below this, so only counter-numbered children can be
	 * saved.
	 */
	public static int nextId = 10000;
	
		
	public SceneNode()
	{
		this.id = nextId++;
	}
	
	
	public SceneNode( int id )
	{
		this.id = id;
	}
	
	
	/**
	 * Rebuilds the array one longer, with node at idx and later children shifted up one place. idx
	 * must lie between 0 and the current length, or arraycopy throws. With no children yet, idx is
	 * ignored and the node becomes slot 0. Children already present keep their slot values.
	 */
	public final void insertChild( SceneNode node, int idx )
	{
		node.parent = this;
				
		if ( children == null )
		{
			node.slot = 0;
			children = new SceneNode[]{ node };
		}
		else
		{
			final SceneNode[] prevSet = children;
			children = new SceneNode[ children.length + 1 ];
		
			System.arraycopy( prevSet, 0, children, 0,  idx );
			System.arraycopy( prevSet, idx, children, ( idx + 1 ), ( prevSet.length - idx ) );
			children[ idx ] = node;
			
			node.slot = idx; 
		}
	}
	
	
	public final void addChild( SceneNode child )
	{
		insertChild( child, children == null ? 0 : children.length );
	}
	
	
	/**
	 * Matches by reference and does nothing when the node is not a child. The removed node keeps
	 * its parent field.
	 */
	public final void removeChild( SceneNode node )
	{
		if ( children == null || children.length == 0 )
			return;
		int idx = -1;
		
		for( int i = 0; i < children.length; i++ )
		{
			if ( children[i] == node )
			{
				idx = i;
				break;
			}
		}
		if ( idx == -1 )
			return;
		
		removeChildAt( idx );
	}
	
	
	/**
	 * idx must be a valid index. Removing the only child leaves an empty array rather than null,
	 * so childCount returns 0 while children stays non-null.
	 */
	public final void removeChildAt( int idx )
	{
		if ( children == null || children.length == 0 )
			return;
		final SceneNode[] prevSet = children;
		children = new SceneNode[ prevSet.length - 1 ];
		
		System.arraycopy( prevSet, 0, children, 0, idx );
		System.arraycopy( prevSet, idx + 1, children, idx, prevSet.length - idx - 1 );
	}
	
	
	public final int childCount()
	{
		return children == null ? 0 : children.length;
	}
	
	
	public final SceneNode currentChild()
	{
		// Returns null once the cursor has passed the last child, or when there are no children.
		return children != null && cursor < children.length ? children[  cursor ] : null; 
	}
	
	
	public final void advanceCursor()
	{
		cursor++;
	}
	

	/**
	 * Needs children to be non-null. With an empty array it returns true for any cursor of 0 or
	 * more.
	 */
	public final boolean isCursorAtEnd()
	{
		if ( cursor > children.length - 1 )
			return true;
		return false;
	}
	
	
	/**
	 * Rebuilds a node written by toBytes, its children included, and each child gets this node as
	 * its parent. The id comes from the data, so nextId is not advanced.
	 */
	public SceneNode( byte[] data )
	{
		DataInputStream dis = null;
		try
		{
			final ByteArrayInputStream bis = new ByteArrayInputStream( data );
			dis = new DataInputStream( bis );
			
			// Fields are read in a fixed order, with shorts and bytes sign-extended except the
			// param count. Any exception stops reading and leaves the remaining fields at their
			// defaults.
			id = dis.readShort();
			type = dis.readByte();
			groupId = dis.readByte();

			int paramCount = dis.readUnsignedByte();
			// A zero count leaves params null.
			if ( paramCount > 0 )		
			{
				params = new int[ paramCount ];
				
				for( int i = 0; i < params.length; i++ )
					params[ i ] = dis.readShort();
			}

			flags = dis.readByte();
			spriteId = dis.readShort();		
			layer = dis.readShort();
						
			boolean hasData = dis.readBoolean();
			
			if ( hasData )
			{
				byte[] dataBytes = new byte[ dis.readShort() ];
				dis.readFully( dataBytes );
				this.data = new DataBlock( dataBytes ); 
			}		
			
			
			short childCount = dis.readShort();
				
			if ( childCount > 0 )
			{
				children = new SceneNode[ childCount ];
					
				for( int i = 0; i < children.length; i++ )
				{
					final byte[] childBytes = new byte[ dis.readShort() ];
					dis.readFully( childBytes );
					children[ i ] = new SceneNode( childBytes );
					children[ i ].parent = this;
				}
			}			
			
			
			active =  dis.readBoolean();
			// timer and cursor were written as single bytes and are read back sign-extended, so -1
			// survives but values above 127 do not.
			timer = dis.readByte();
			cursor = dis.readByte();
		}
		catch( Exception e )
		{
		
		}
		finally
		{
			if ( dis != null )
			{
				try
				{
					dis.close();
				}
				catch ( Exception e )
				{}
			}
		}
	}
	
	
	/**
	 * Writes the fields in the order the byte-array constructor reads them, with link and parent
	 * reduced to their ids, or -1 when absent. Any exception yields an empty array instead of
	 * partial data. Values wider than their slot keep only the low bits; for example, an id of
	 * 70000 is written as 70000 - 65536 = 4464.
	 */
	public final byte[] toBytes()
	{
		
		try
		{
		
			final ByteArrayOutputStream  bops = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream( bops );
			
			os.writeShort( id );			
			
			os.writeByte( type );
			os.writeByte( groupId );
			
			
			
			if ( params != null )
			{
				// Only the low 8 bits are written, and the reader takes them unsigned, so up to
				// 255 params come back.
				os.writeByte( params.length );
				for ( int i = 0; i < params.length; i++ )
					os.writeShort( params[i] );
			}
			else
				os.writeByte( 0 );
			
			os.writeByte( flags );			
			
			if ( link != null )
				os.writeShort( link.id );
			else
				os.writeShort( -1 );
			
	
			if ( parent != null )
				os.writeShort( parent.id );				
			else
				os.writeShort( -1 );				
			
			if ( data != null )
			{
				os.writeBoolean( true );
				final byte[] dataBytes = data.toBytes();		
				os.writeShort( dataBytes.length );
				os.write( dataBytes );
			}
			else
				os.writeBoolean( false );
			
			if ( children != null )
			{
				os.writeShort( children.length );
				
				for ( int i = 0; i < children.length; i++ )
				{
					// Returns from the whole call, so nothing of this node is kept. The check
					// covers only direct children.
					if ( children[i].id < 10000 )
						return new byte[0];
					
					final byte[] childBytes = children[i].toBytes();
					os.writeShort( childBytes.length );
					os.write( childBytes );
				}
			}		
			else
				os.writeShort( 0 );
			
			os.writeBoolean( active );
			os.writeByte( timer );
			os.writeByte( cursor );
			
			final byte[] bytes = bops.toByteArray();
			
			os.close();
			bops.close();
		
			return bytes;
		}
		catch ( Exception e )
		{
			return new byte[0];
		}
		
	}				
		

	/**
	 * Like every factory here, this takes a new counter id, so the result can be saved as a child.
	 */
	public final static SceneNode createFade( int fadeMode, boolean instant )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 17 );
		data.intValues[ 0 ] = fadeMode;
		data.boolValues[ 0 ] = instant;
		node.data = data;
		node.flags = 18;
		return node;
	}
	
	
	/**
	 * Always writes 3 to int slot 0 and the actor slot to int slot 4. A snap sets bool slot 1;
	 * otherwise bool slot 1 stays false and int slot 5 gets 5120.
	 */
	public final static SceneNode createCameraFocus( int actorSlot, boolean snap )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 12 );
		data.intValues[ 0 ] = 3;
		data.intValues[ 4 ] = actorSlot;
		
		if ( snap )
			data.boolValues[ 1 ] = snap;
		else
			data.intValues[ 5 ] = 5120;
		
		node.data = data;
		node.flags = 13;
		return node;
	}	
	
	
	public final static SceneNode createInputLock( int lockMode )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 22 );
		data.intValues[ 0 ] = lockMode;
		node.data = data;
		node.flags = 0;
		return node;
	}
	
	
	public final static SceneNode createLoadMap( int level, int loadMode )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 24 );
		data.intValues[ 0 ] = level;
		data.intValues[ 1 ] = loadMode;
		node.data = data;
		node.flags = 25;
		return node;
	}
	
	
	public final static SceneNode createMoveActor( int actorSlot, int level, int x, int y, int direction, boolean instant, boolean fromEdge )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 14 );
		
		data.intValues[ 0 ] = 1;
		data.intValues[ 3 ] = level;
		data.intValues[ 7 ] = actorSlot;
		data.boolValues[ 1 ] = instant;
		
		// direction goes into slot 6 only when fromEdge is set. Slot 5 always receives it.
		if ( fromEdge )
			data.intValues[ 6 ] = direction;
		
		data.intValues[ 1 ] = x;
		data.intValues[ 2 ] = y;
		data.intValues[ 5 ] = direction;
		
		node.data = data;
		node.flags = 15;
		return node;
	}
	
	
	public final static SceneNode createDialog( int textId, int speaker )
	{
		final SceneNode node = new SceneNode();
		// The DataBlock comes fully built from DataBlock.createDialog; only the flags are set
		// here.
		node.data = DataBlock.createDialog( textId, speaker );
		node.flags = 10;
		return node;
	}
	
	
	/**
	 * textureID goes to int slot 0 and strID to slot 1, the reverse of the parameter order, and
	 * the flags keep their default of 0.
	 */
	public final static SceneNode createPlayerReset( int strID, int textureID )
	{
		final SceneNode node = new SceneNode();
		final DataBlock data = new DataBlock( 27 );
		data.intValues[ 1 ] = strID;
		data.intValues[ 0 ] = textureID;
		node.data = data;
		return node;
	}
}
