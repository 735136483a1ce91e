# Stand-in for the NFC card reader script (nfcpy's tagtool.py) that the time card client runs as
# "python <path>" (settings: カードリーダー). A tester hands it a card id by writing it to the file
# "card" beside this script, e.g.  echo 0123ABCD > stubs/card
# Each run prints "ID=<id> " for that card and deletes the file, or prints nothing when there is none.
import os

card = os.path.join(os.path.dirname(os.path.abspath(__file__)), "card")
if os.path.exists(card):
    with open(card) as f:
        cardid = f.read().strip()
    os.remove(card)
    if cardid:
        print("ID=%s " % cardid)
