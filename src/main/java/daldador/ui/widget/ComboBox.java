package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.io.event.ActionEvent;
import daldador.io.event.ChangeListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.ui.UI;
import daldador.util.FastVector;

/**
 * Panel showing the selected element in a label, with a drop button; the list of elements opens in
 * a scrolling popup. After construction, selectedIndex is -1 only when there are no elements,
 * otherwise it always lies in range.
 */
public class ComboBox extends Panel
{
	private final FastVector<Object> elements;
	private int selectedIndex;
	
	private boolean editable;
	private boolean valueAdjusting;
	private int numVisiblePopupElements;
	private int elementHeight;
	
	private final Label	label;
	private final Button button;
	private final ComboBoxPopup comboPopup;
	private final ComboBoxList list;
	
	public ComboBox()
	{
		setStyle("comboBox-default");
		elements = new FastVector<Object>();
		selectedIndex = -1;
		
		editable = true;
		valueAdjusting = false;
		numVisiblePopupElements = 4;
		
		//à l'origine, on ne défini aucun style (vide)
		//la gestion se fera via le popup
		list = new ComboBoxList();
			list.setStyle(null);
			list.setFocusable(true);
			list.setInsets(0, 0, 0, 0);
		
		comboPopup = new ComboBoxPopup();
			comboPopup.setVisible(false);
			comboPopup.setInsets(0, 0, 0, 0);
			comboPopup.setStyle("panelWithBorder-default");
			comboPopup.setAutoPackHeight(true);
			comboPopup.add(list);
			comboPopup.setLocationRef2(this);
		
		label = new Label();
			// Label and button hand focus to the combo, so keyboard events reach this class.
			label.setFocusOwner(this);
			label.setStyle("labelWithBorder-default");
			label.setTextAnchor(Anchor.Left);
			label.setInsets(0, 0, 0, 0);
			// place le Label dans une grid
			Constraint constraint = label.getConstraint();
				constraint.gridX = 0;
				constraint.fillWidth = true;
				constraint.fillHeight = true;
				constraint.weightX = 1;
				constraint.weightY = 1; 
				constraint.anchor = Anchor.Left;
			
		button = new Button();
			button.setFocusOwner(this);
			button.setEnabled(false);
			button.setStyle("buttonDown-default");
			button.setInsets(0, 0, 0, 0);
			// place le button dans la grid suivant son axe
			constraint = button.getConstraint();
				constraint.gridX = 1;
				constraint.anchor = Anchor.Right;
		
		setLayout(new GridLayout());
		add(label);
		add(button);
		
		setPopup(comboPopup);
		// An empty set runs refreshElements once, which disables the button, fixes selectedIndex
		// at -1 and fires a change.
		setElements(new Object[0]);
	}
	public final boolean addChangeListener(ChangeListener l){ return super.addChangeListener(l); }
	public final boolean removeChangeListener(ChangeListener l){ return super.removeChangeListener(l); }
	protected boolean onMousePressed(UI ui, MouseEvent e)
	{
		// When not editable, only the base handling runs and the click is not consumed here.
		boolean b = super.onMousePressed(ui, e); //amorce le clique seulement si editable
		if(!editable) return b;
		if(e.getButton() == 1)
		{
			updatePosition();
			b = true;
		}
		return b;
	}
	protected boolean onKeyReleased(UI ui, KeyEvent e)
	{
		boolean b = super.onKeyReleased(ui, e);
		if(!editable) return b;
		int eventCode = e.getKeyCode();
		if(eventCode == 10) // entrée
		{
			b = updatePosition();
		}
		else if(eventCode == 40) // flèche bas
		{
			valueAdjusting = true;
			setSelectedIndex(selectedIndex + 1);
			valueAdjusting = false;
			b = true;
		}
		else if(eventCode == 38) // flèche haut
		{
			valueAdjusting = true;
			setSelectedIndex(selectedIndex - 1);
			valueAdjusting = false;
			b = true;
		}
		return b;
	}
	private final boolean updatePosition()
	{
		// No popup for an empty combo; returning false leaves Enter unconsumed.
		if(elements.size() <= 0) return false;
		list.setSelectedIndex(selectedIndex);
		canAcceptInput();
		int width = getViewportInternal().getWidth();
		// The popup is sized to the combo's viewport width.
		comboPopup.setMinSize(0, 0);
		comboPopup.forceSize(width, 0);
		comboPopup.setVisible(true);
		return true;
	}
	final void canAcceptInput()
	{
		int size = elements.size();
		if(size <= 0) return;
		//calcul la taille nécessaire à l'affichage des élémens du popup
		elementHeight = getEventCodeMap(); //en suppose que tout les éléments à la même hauteur
		// For example, 4 visible rows, 10 elements and 18-pixel rows request 72 pixels.
		int size2 = MathFunc.min(numVisiblePopupElements, size) * elementHeight;
		comboPopup.getContainter().requestHeight(size2);
		//défini la position et la taille du popup (en fonction de la position du positionement de la combo
		Viewport viewport = comboPopup.getContainter().getViewport();
		comboPopup.getVerticalScroll().setStep(elementHeight);
		comboPopup.getHorizontalScroll().setStep(viewport.getWidth() / 2);
		Insets insets = getInsets();
		// With a screen Y of at least the popup height, the popup's top-left is pinned to the
		// combo's bottom-left, so it opens below. Otherwise its bottom-left is pinned to the
		// top-left, so it opens above. The ±1 overlaps the borders by one pixel.
		if(getLocationYOnScreen() >= size2)
		{
			comboPopup.setLocation(insets.left, insets.bottom - 1);
			comboPopup.setLocationAnchor(Anchor.TopLeft);
			comboPopup.setLocationRefAnchor(Anchor.BotLeft);
		}
		else
		{
			comboPopup.setLocation(insets.left, -insets.top + 1);
			comboPopup.setLocationAnchor(Anchor.BotLeft);
			comboPopup.setLocationRefAnchor(Anchor.TopLeft);
		}
		list.notifyEventDelay(NotifyEvent.ensureVisible);
	}
	private final int getEventCodeMap()
	{
		Widget element = list.getWidget(0);
		if(element == null) return 0;
		return element.getHeightOnScreen();
	}
	public final void setElements(Object[] elements)
	{
		this.elements.clear();
		if(elements != null) 
		{
			for(int i=0; i<elements.length; i++)
			{
				Object o = elements[i];
				this.elements.add(o);
			}
		}
		refreshElements();
	}
	public final void setElements(Iterable<? extends Object> iterable)
	{
		this.elements.clear();
		if(iterable != null)
		{
			for(Object o : iterable)
				this.elements.add(o);
		}
		refreshElements();
    }
	private final void refreshElements()
	{
		int index = selectedIndex;
		// The button is enabled only when editable and there is something to pick.
		button.setEnabled(editable && !elements.isEmpty());
		this.list.setElements(elements);
		//on force la mise à jour de l'index
		selectedIndex = -2;
		setSelectedIndex(index);
	}
	public final Object getSelectedElement()
	{
		return getElement(selectedIndex);
	}
	public final Object getElement(int index)
	{
		if(index < 0 || index >= elements.size())
			return null;
		return elements.get(index);
	}
	public final int getNumElements()
	{
		return elements.size();
	}
	public final void setSelectedElement(Object element)
	{
		setSelectedIndex(elements.indexOf(element));
	}
	public final void setSelectedIndex(int index)
	{
		//change l'index et/ou defini au dernier element (totalement à droite)
		boolean b = false;
		if(index >= 0 && index < elements.size())
		{
			if(this.selectedIndex != index) b = true;
			this.selectedIndex = index;
		}
		else
		{
			// Out of range clamps to an end. With 3 elements, 5 gives 2 and -1 gives 0. An empty
			// list gives -1. The arrow keys therefore stop at the first and last element.
			index = elements.isEmpty() || index >= 0 ? elements.size() - 1 : 0;
			if(this.selectedIndex != index) b = true;
			this.selectedIndex = index;
		}
		//si l'index a changé, affiche l'élément sélectionné
		if(b)
		{
			Object object = getSelectedElement();
			label.setTextObject(object);
			notifyEvent(NotifyEvent.resizeSync);//force le redimensioanement si fitToContent==true
			fireChange();
		}
	}
	public final int getSelectedIndex()
	{
		return selectedIndex; 
	}
	public final boolean isValueAdjusting()
	{
		return this.valueAdjusting;
	}
	public final int getNumVisiblePopupElements()
	{
		return numVisiblePopupElements;
	}
	public final void setNumVisiblePopupElements(int numVisiblePopupElements)
	{
		this.numVisiblePopupElements = numVisiblePopupElements;
	}
	public final void setFitToContents(boolean fitToContents)
	{
		label.setFitToContents(fitToContents);
	}
	public final boolean isFitToContents()
	{
		return label.isFitToContents();
	}
	public final void setContentsFillWidth(boolean fillWidth)
	{
		list.getConstraint().fillWidth = fillWidth;
	}
	public final boolean isContentsFillWidth()
	{
		return list.getConstraint().fillWidth;
	}
	public final void setEditable(boolean editable)
	{
		this.editable = editable;
		button.setEnabled(editable && !elements.isEmpty());
	}
	public final boolean isEditable()
	{
		return this.editable; 
	}
	public final void setColor(Color4 color)
	{
		label.setColor(color);
	}
	public final float[] getColor()
	{
		return label.getColor();
	}
	public final void setColorOver(Color4 color)
	{
		label.setColorOver(color);
	}
	public final float[] getColorOver()
	{
		return label.getColorOver();
	}
	public final void setColorPress(Color4 color)
	{
		label.setColorPress(color);
	}
	public final float[] getColorPress()
	{
		return label.getColorPress();
	}
	
	class ComboBoxPopup extends ScrollPane
	{
		private ComboBox combo;
		ComboBoxPopup()
		{
			combo = ComboBox.this;
		}
		protected void notifyEvent(NotifyEvent e)
		{
			super.notifyEvent(e);
			switch(e)
			{
				case resized:
					// Recomputing only when the measured row height changed stops the popup's own
					// height request from recomputing again once the height is stable.
					if(combo.elementHeight != combo.getEventCodeMap()) combo.canAcceptInput();
					break;
			}
		}
	}
	class ComboBoxList extends List
	{
		private boolean wasVisible;
		private ComboBox combo;
		ComboBoxList()
		{
			super();
			combo = ComboBox.this;
		}
		protected void notifyEvent(NotifyEvent e)
		{
			super.notifyEvent(e);
			switch(e)
			{
				case resized:
					combo.canAcceptInput();
					break;
				case visible:
					if(isVisibleHerited()) //si la liste s'affiche
					{
						wasVisible = true;
						notifyEventDelay(NotifyEvent.ensureVisible);
					}
					else if(wasVisible) //si la liste se ferme
					{
						wasVisible = false;
						combo.requestFocus();
					}
					break;
				case ensureVisible:
				{
					// The offset counts rows from the last element. With 5 elements, index 1
					// selected and a step of 20, it is (5-1-1)*20 = 60.
					int y = (combo.elements.size() - 1 - combo.selectedIndex) * combo.comboPopup.getVerticalScroll().getStep();
					combo.comboPopup.ensureValueVisible(y);
					break;
				}
			}
		}
		protected boolean onKeyReleased(UI ui, KeyEvent e)
		{
			boolean b = super.onKeyReleased(ui, e);
			//ce code put la liste défilé jusqu'à ce qu'elle atteint le haut/bas
			//si l'on se déplace sur la sroll, le code ne fonctionne plus
			//il faut donc bloquer la moulette de la liste dans ce cas
			//par exemple si la noliste est ouverte et que l'on clique sur la scroll
			if(combo.comboPopup.getHorizontalScroll().isMouseOver() || combo.comboPopup.getVerticalScroll().isMouseOver()) return b;
			switch(e.getKeyCode())
			{
				case 38: // flèche haut
				case 40: // flèche bas
				{
					int size = combo.elements.size();
					// Uses the pre-selected row, so the scroll follows the highlight before Enter
					// confirms it.
					int y = (size - 1 - combo.list.getPreSelectedIndex()) * combo.comboPopup.getVerticalScroll().getStep();
					combo.comboPopup.ensureValueVisible(y);
					b = true;
					break;
				}
			}
			return b;
		}
		protected void onActionPerformed(UI ui, ActionEvent e)
		{
			super.onActionPerformed(ui, e);
			// Set around the change so listeners can tell through isValueAdjusting that the user
			// is picking.
			combo.valueAdjusting = true;
			combo.setSelectedIndex(getSelectedIndex());
			combo.valueAdjusting = false;
			//lorsque l'on peut sélectionner avec Entrée
			//il est possible que le popup soit visible
			//dans ce cas le popup sera toujours visible aprés sélection
			//on le ferme donc nous-mêmes
			combo.comboPopup.setVisible(false);
		}

	}
}
